package com.tm.qos;

import com.tm.common.DateUtil;
import com.tm.signal.CellSignal;

import java.util.ArrayList;
import java.util.List;

/*
 * Ring buffer of cell signal samples; describe() renders a thinned-out
 * selection of the most recent samples as a log string.
 */
public class SampleHistory
{

	/**
	 * Upper bound on how many samples selectIndices returns.
	 */
	private final int                   resultLimit;
	private final int                   capacity;
	private int                         head;
	private boolean                     wrapped;
	/**
	 * Grows by add() until the buffer first fills, after which slots are only overwritten with
	 * set(), so its size never exceeds capacity.
	 */
	protected List< Sample > samples;

	public SampleHistory()
		{
			capacity = 120;
			resultLimit = 30;
			samples = new ArrayList< Sample >( capacity );
			head = 0;
			wrapped = false;
		}

	/**
	 * Stores a sample unless it is less than a second newer than the previous one.
	 *
	 * @param signal
	 */
	public void addSample( CellSignal signal )
		{

			if ( signal == null )
				{
					return;
				}

			long ts = signal.getTimestamp();
			int radio = signal.getNetworkType();

			// Samples closer than 1000 ms to the previous stored one are dropped, so a burst of
			// updates keeps one sample per second.
			if ( samples != null )
				{

					if ( head > 0 && ts - samples.get( head - 1 ).getTimestamp() < 1000 )
						{
							return ;
						}

					Sample s = new Sample( ts, signal, radio );

					// once the buffer is full, overwrite the oldest slot
					if ( wrapped )
						{
							samples.set( head, s );
						}
					else
						{
							// Before the first wrap head equals the list size, so this appends at
							// the end.
							samples.add( head, s );
						}
					head++;

					// After 120 stored samples head returns to 0 and wrapped stays true, so later
					// samples overwrite the oldest first.
					if ( head == capacity  )
						{
							head = 0;
							wrapped = true;
						}
				}
		}

	/**
	 * @return the selected samples, oldest first, as a log string
	 */
	public String describe()
		{

			ArrayList< Integer > selected = selectIndices();

			StringBuilder sb = new StringBuilder();
			sb.append( "v{1}" );

			// selectIndices returns newest first, so walking it backwards prints oldest first.
			for ( int ii = selected.size(); ii > 0; ii-- )
				{
					appendSample( sb, samples.get( selected.get( ii - 1 ).intValue() ) );
				}

			return sb.toString();
		}

	/**
	 * Picks the newest 10 samples, then older ones at least 5 seconds apart.
	 *
	 * @return buffer indices, newest first
	 */
	private ArrayList< Integer > selectIndices()
		{

			// The newest 10 samples are always kept. Older ones are kept only if they are at least
			// 5000 ms older than the last one kept. With one sample per second, that keeps 10
			// consecutive samples and then roughly every fifth older one, up to 30 in total.
			ArrayList< Integer > selected = new ArrayList< Integer >( resultLimit );

			Long lastTs = 0L;

			// walk backwards from the newest sample without moving the write position
			int pos = head;

			for ( int ii = 0; ii < capacity; ii++ )
				{
					// Before the first wrap, index 0 is the oldest sample and the walk stops
					// there. After a wrap it continues from the end of the buffer.
					if ( pos <= 0 )
						{
							if ( !wrapped )
								{
									break;
								}
							else
								{
									pos = capacity;
								}
						}

					pos--;

					// the first 10 entries
					if ( ii < 10 )
						{
							selected.add( Integer.valueOf( pos ) );
							lastTs = samples.get( pos ).getTimestamp();
						}
					else
						{
							long ts = samples.get( pos ).getTimestamp();

							if ( lastTs - ts >= 5000 )
								{
									selected.add( Integer.valueOf( pos ) );
									lastTs = samples.get( pos ).getTimestamp();
								}

						}

					if ( selected.size() == resultLimit )
						{
							break;
						}
				}

			return selected;
		}

	/**
	 * @param sb
	 * @param sample
	 */
	private void appendSample( StringBuilder sb, Sample sample )
		{

			CellSignal measurement = sample.getMeasurement();
			// Samples without a measurement add nothing to the output.
			if ( measurement != null )
				{
					sb.append( "i{" );
					sb.append( DateUtil.formatTimestamp( sample.getTimestamp() ) );
					sb.append( "}" );

					sb.append( "nwop{" );
					sb.append( sample.getMeasurement().getOperator().toLogString() );
					sb.append( "}" );

					sb.append( measurement.toLogString() );
				}
		}

	private class Sample
	{

		private long	timestamp;
		private CellSignal measurement;
		private int		networkType;

		/**
		 * @param timestamp
		 * @param measurement
		 * @param networkType
		 */
		public Sample( long timestamp, CellSignal measurement, int networkType )
			{
				this.timestamp = timestamp;
				this.measurement = measurement;
				this.networkType = networkType;
			}

		/**
		 * @return timestamp
		 */
		public long getTimestamp()
			{
				return timestamp;
			}

		/**
		 * @return measurement
		 */
		public CellSignal getMeasurement()
			{
				return measurement;
			}
	}

}
