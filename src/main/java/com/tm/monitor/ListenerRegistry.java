/*
 * Owns one instance of each monitor and notifier and routes typed add and remove calls to it. A
 * monitor acts on the platform when its first listener arrives and stops when its list empties, as
 * Observable arranges. clearAll empties every monitor in one pass. RoamingNotifier is also a
 * client: on its first listener it subscribes itself to the cell info, battery and display-state
 * monitors through the registry that TMCoreMediator returns.
 */
package com.tm.monitor;

import android.content.Context;

public class ListenerRegistry
{
	private SignalStrengthNotifier signalStrengthNotifier = null;
	private CellInfoMonitor cellInfoMonitor = null;
	private WifiStateMonitor wifiStateMonitor = null;
	private AudioModeMonitor audioModeMonitor = null;
	private SubscriptionNotifier subscriptionNotifier = null;
	private DataActivityNotifier dataActivityNotifier = null;
	private CellLocationMonitor cellLocationMonitor = null;
	private VoLteNotifier volteNotifier = null;
	private PowerStateNotifier powerStateNotifier = null;
	private BatteryMonitor batteryMonitor = null;
	private DisplayState displayStateNotifier = null;
	private RoamingNotifier roamingNotifier = null;
	private DataConnectionNotifier dataConnectionNotifier = null;
	private PackageChangeMonitor packageChangeMonitor = null;
	private RestrictBackgroundNotifier restrictBackgroundNotifier = null;
	private ServiceStateNotifier serviceStateNotifier = null;
	private CallStateMonitor callStateMonitor = null;

	public ListenerRegistry(Context context)
	{
		signalStrengthNotifier = new SignalStrengthNotifier();
		cellInfoMonitor = new CellInfoMonitor();
		wifiStateMonitor = new WifiStateMonitor(context);
		subscriptionNotifier = new SubscriptionNotifier();
		audioModeMonitor = new AudioModeMonitor();
		dataActivityNotifier = new DataActivityNotifier();
		cellLocationMonitor = new CellLocationMonitor();
		volteNotifier = new VoLteNotifier(context);
		powerStateNotifier = new PowerStateNotifier(context);
		batteryMonitor = new BatteryMonitor(context);
		displayStateNotifier = new DisplayState(context);
		roamingNotifier = new RoamingNotifier();
		dataConnectionNotifier = new DataConnectionNotifier();
		packageChangeMonitor = new PackageChangeMonitor(context);
		restrictBackgroundNotifier = new RestrictBackgroundNotifier(context);
		serviceStateNotifier = new ServiceStateNotifier();
		callStateMonitor = new CallStateMonitor();
	}

	/**
	 * Package-private, as is the cell-location pair, so only code in this package can subscribe to
	 * these.
	 */
	void addSignalStrengthListener(SignalStrengthListener listener)
	{
		signalStrengthNotifier.addListener(listener);
	}

	void removeSignalStrengthListener(SignalStrengthListener listener)
	{
		signalStrengthNotifier.removeListener(listener);
	}

	public void addCellInfoListener(CellInfoListener listener)
	{
		cellInfoMonitor.addListener(listener);
	}

	public void removeCellInfoListener(CellInfoListener listener)
	{
		cellInfoMonitor.removeListener(listener);
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		wifiStateMonitor.addListener(listener);
	}

	public void addSubscriptionListener(SubscriptionListener listener)
	{
		subscriptionNotifier.addListener(listener);
	}

	public void addAudioModeListener(AudioModeListener listener)
	{
		audioModeMonitor.addListener(listener);
	}

	public void removeAudioModeListener(AudioModeListener listener)
	{
		audioModeMonitor.removeListener(listener);
	}

	/**
	 * Value listeners are fed by DataActivityNotifier, so they receive telephony data-activity
	 * direction codes.
	 */
	public void addValueListener(ValueListener listener)
	{
		dataActivityNotifier.addListener(listener);
	}

	public void removeValueListener(ValueListener listener)
	{
		dataActivityNotifier.removeListener(listener);
	}

	void addCellLocationListener(CellLocationListener listener)
	{
		cellLocationMonitor.addListener(listener);
	}

	void removeCellLocationListener(CellLocationListener listener)
	{
		cellLocationMonitor.removeListener(listener);
	}

	public void addVoLteListener(VoLteListener listener)
	{
		volteNotifier.addListener(listener);
	}

	/**
	 * Screen listeners are fed by PowerStateNotifier and receive doze and power-save changes, not
	 * screen on/off.
	 */
	public void addScreenListener(ScreenListener listener)
	{
		powerStateNotifier.addListener(listener);
	}

	public void removeScreenListener(ScreenListener listener)
	{
		powerStateNotifier.removeListener(listener);
	}

	public void addBatteryListener(BatteryListener listener)
	{
		batteryMonitor.addListener(listener);
	}

	public void removeBatteryListener(BatteryListener listener)
	{
		batteryMonitor.removeListener(listener);
	}

	/**
	 * App-state listeners are fed by DisplayState and receive screen on/off together with the
	 * display state.
	 */
	public void addAppStateListener(AppStateListener listener)
	{
		displayStateNotifier.addListener(listener);
	}

	public void removeAppStateListener(AppStateListener listener)
	{
		displayStateNotifier.removeListener(listener);
	}

	/**
	 * RoamingStateListener receives roaming changes only.
	 */
	public void addRoamingStateListener(RoamingStateListener listener)
	{
		// If this is the first roaming listener, RoamingNotifier subscribes itself to the cell
		// info, battery and display-state monitors. This call can therefore start those monitors
		// too.
		roamingNotifier.addListener(listener);
	}

	public void removeRoamingStateListener(RoamingStateListener listener)
	{
		roamingNotifier.removeListener(listener);
	}

	public void addDataConnectionListener(DataConnectionListener listener)
	{
		dataConnectionNotifier.addListener(listener);
	}

	public void removeDataConnectionListener(DataConnectionListener listener)
	{
		dataConnectionNotifier.removeListener(listener);
	}

	/**
	 * Receiver listeners are fed by PackageChangeMonitor.
	 */
	public void addReceiverListener(ReceiverListener listener)
	{
		packageChangeMonitor.addListener(listener);
	}

	public void removeReceiverListener(ReceiverListener listener)
	{
		packageChangeMonitor.removeListener(listener);
	}

	public void addRestrictBackgroundListener(RestrictBackgroundListener listener)
	{
		restrictBackgroundNotifier.addListener(listener);
	}

	/**
	 * Cell listeners are fed by ServiceStateNotifier and receive ServiceState changes.
	 */
	public void addCellListener(CellListener listener)
	{
		serviceStateNotifier.addListener(listener);
	}

	public void removeCellListener(CellListener listener)
	{
		serviceStateNotifier.removeListener(listener);
	}

	public void addCallStateListener(CallStateListener listener)
	{
		callStateMonitor.addListener(listener);
	}

	public void removeCallStateListener(CallStateListener listener)
	{
		callStateMonitor.removeListener(listener);
	}

	/**
	 * Each notifier empties its list and runs its onLastListenerRemoved hook. For the broadcast
	 * and telephony notifiers, that hook unregisters the receiver or the requested event.
	 */
	public void clearAll()
	{
		signalStrengthNotifier.clearListeners();
		cellInfoMonitor.clearListeners();
		wifiStateMonitor.clearListeners();
		subscriptionNotifier.clearListeners();
		audioModeMonitor.clearListeners();
		dataActivityNotifier.clearListeners();
		cellLocationMonitor.clearListeners();
		volteNotifier.clearListeners();
		powerStateNotifier.clearListeners();
		batteryMonitor.clearListeners();
		displayStateNotifier.clearListeners();
		// RoamingNotifier is cleared after the cell info, battery and display-state monitors it
		// subscribes to. Its teardown then asks the registry to remove it from those three.
		roamingNotifier.clearListeners();
		dataConnectionNotifier.clearListeners();
		packageChangeMonitor.clearListeners();
		restrictBackgroundNotifier.clearListeners();
		serviceStateNotifier.clearListeners();
		callStateMonitor.clearListeners();
	}

}
