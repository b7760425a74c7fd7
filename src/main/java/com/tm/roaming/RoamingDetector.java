/*
 * Decides whether the device is roaming. It combines the SIM provider's own roaming flag with a
 * comparison of the mobile country codes of the SIM and of the serving network. currentState and
 * isRoaming both go through resolveState, which stores the last decided RoamingState in the
 * instance, so a missing provider or an unknown flag returns the previous answer.
 * differsByCategory treats two different codes as not roaming when categoryMap puts them in a
 * common category.
 */
package com.tm.roaming;

import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.network.NetworkUtil;
import com.tm.system.OperatorInfo;

import java.util.Hashtable;

public class RoamingDetector
{

	public enum RoamingState
	{
		/**
		 * Each constant has a fixed code, and UNKNOWN is also the starting state of every
		 * detector.
		 */
		UNKNOWN( -1 ), ROAMING( 0 ), NON_ROAMING( 1 );

		private final int code;

		RoamingState( int code )
			{
				this.code = code;
			}

		public int getCode()
			{
				return code;
			}
	}

	private final static Integer			CATEGORY_1						= Integer.valueOf( 1 );
	private final static Integer			CATEGORY_2						= Integer.valueOf( 2 );
	private final static Integer			CATEGORY_3						= Integer.valueOf( 3 );
	private final static Integer			CATEGORY_4						= Integer.valueOf( 4 );
	private final static Integer			CATEGORY_5						= Integer.valueOf( 5 );
	private final static Integer			CATEGORY_6						= Integer.valueOf( 6 );
	private final static Integer			CATEGORY_7						= Integer.valueOf( 7 );
	private final static Integer			CATEGORY_8						= Integer.valueOf( 8 );
	private final static Integer			CATEGORY_9						= Integer.valueOf( 9 );
	private final static Integer			CATEGORY_10						= Integer.valueOf( 10 );
	private final static Integer			CATEGORY_11						= Integer.valueOf( 11 );
	
    // MCCs sharing a category are not treated as roaming between each other
    final static Hashtable< Integer, Integer[ ] > categoryMap = new Hashtable< Integer, Integer[ ] >();
    
    /**
     * Filled once at class load. A code can carry several categories: 338 is in 1, 2, 5, 7 and 10,
     * so it groups with 344, 350, 372, 346 and 376.
     */
    static
    	{
    		categoryMap.put( Integer.valueOf( 338 ), new Integer[] { CATEGORY_1, CATEGORY_2, CATEGORY_5, CATEGORY_7, CATEGORY_10 } );

    		categoryMap.put( Integer.valueOf( 344 ), new Integer[] { CATEGORY_1 } );
    		
    		categoryMap.put( Integer.valueOf( 350 ), new Integer[] { CATEGORY_2 } );
    		
    		categoryMap.put( Integer.valueOf( 282 ), new Integer[] { CATEGORY_3 } );

    		categoryMap.put( Integer.valueOf( 289 ), new Integer[] { CATEGORY_3 } );

    		categoryMap.put( Integer.valueOf( 310 ), new Integer[] { CATEGORY_4, CATEGORY_11 } );

    		categoryMap.put( Integer.valueOf( 311 ), new Integer[] { CATEGORY_4, CATEGORY_11 } );

    		categoryMap.put( Integer.valueOf( 372 ), new Integer[] { CATEGORY_5 } );

    		categoryMap.put( Integer.valueOf( 404 ), new Integer[] { CATEGORY_6 } );

    		categoryMap.put( Integer.valueOf( 405 ), new Integer[] { CATEGORY_6 } );

    		categoryMap.put( Integer.valueOf( 346 ), new Integer[] { CATEGORY_7 } );

    		categoryMap.put( Integer.valueOf( 220 ), new Integer[] { CATEGORY_8 } );
    		
    		categoryMap.put( Integer.valueOf( 297 ), new Integer[] { CATEGORY_8 } );

    		categoryMap.put( Integer.valueOf( 212 ), new Integer[] { CATEGORY_9 } );
    		
    		categoryMap.put( Integer.valueOf( 293 ), new Integer[] { CATEGORY_9 } );

    		categoryMap.put( Integer.valueOf( 376 ), new Integer[] { CATEGORY_10 } );
    		
    		categoryMap.put( Integer.valueOf( 200 ), new Integer[] { CATEGORY_11 } );
    		
    		categoryMap.put( Integer.valueOf( 316 ), new Integer[] { CATEGORY_11 } );
    		
    		categoryMap.put( Integer.valueOf( 890 ), new Integer[] { CATEGORY_11 } );
    	}
    
    /**
     * Last decided state, shared by all calls on this instance; it changes only when the provider
     * reports a non-null roaming flag.
     */
    private           RoamingState          roamingState					= RoamingState.UNKNOWN;
    
	public RoamingDetector( )
		{
			
		}
	
	public RoamingState currentState( )
		{
			return resolveState( ServiceRegistry.getSimApi() );
		}
	
	private RoamingState resolveState( TelephonyProvider simProvider )
		{
			if ( simProvider == null )
				{
					// Without a provider the stored state is returned unchanged, which is UNKNOWN
					// before any successful check.
					return roamingState;
				}
			
				Boolean isRoaming = simProvider.isRoaming( );
				
				if ( isRoaming != null )
					{
						// NON_ROAMING needs both the provider's flag to be false and no category
						// difference. Because of short-circuit evaluation, the country-code
						// comparison runs only when the flag is false.
						roamingState = ( isRoaming == false && isDifferentNetwork( simProvider ) == false ) ? RoamingState.NON_ROAMING : RoamingState.ROAMING;
					}
				
				return roamingState;
		}
	
	public boolean isRoaming( TelephonyProvider simProvider )
	{
		
		return resolveState( simProvider ) == RoamingState.ROAMING;
	}
	
	private boolean isDifferentNetwork( TelephonyProvider simProvider )
	{
		boolean result = false;
		
		OperatorInfo simOperatorInfo = NetworkUtil.resolveSimOperator( simProvider );
		OperatorInfo networkOperatorInfo = NetworkUtil.buildNetworkOperator( simProvider );
		
		// Only the two country codes are used here; one OperatorInfo comes from the SIM and the
		// other from the serving network.
		result = differsByCategory( networkOperatorInfo.getMcc( ), simOperatorInfo.getMcc( ) );
		
		return result;
	}
 	
	/**
	 * Returns false when either code is zero or negative, or when the codes are equal. It returns
	 * true when the SIM code or the network code is absent from categoryMap. Otherwise it returns
	 * true only if no category is shared. For example, 310 and 311 share category 4 and give
	 * false, while 404 and 310 share nothing and give true.
	 */
	static boolean differsByCategory( int networkMcc, int simMcc )
	{
		boolean result = true;
		
		// One code is not known
		if ( networkMcc <= 0 || simMcc <= 0 )
		{
			result = false;
		}
		// Are exactly the same
		else if ( networkMcc == simMcc )
		{
			result = false;
		}
		else
		{
			// Check if simMcc is in the category_map
			if ( categoryMap.containsKey( Integer.valueOf( simMcc ) ) )
			{
				boolean sharesCategory = false;
				Integer[ ] simMccCategories = categoryMap.get( Integer.valueOf( simMcc ) );
				Integer[ ] networkCategories = categoryMap.get( Integer.valueOf( networkMcc ) );

				if ( networkCategories != null ) 
				{
					for ( Integer simCategory : simMccCategories )
					{
						for ( Integer networkCategory : networkCategories )
						{
							// The arrays hold the same CATEGORY constant instances from the static
							// block, so comparing by identity matches equal categories.
							if ( simCategory == networkCategory )
							{
								sharesCategory = true;
								break;
							}
						}	
					
						if ( sharesCategory )
						{
							// They share a category
							break;
						}
					}
					
					result = sharesCategory ? false : true;
				}
			}
		}
		
		return result;
	}
	
}
