/*
 * Each test builds one Host. service() and controller() create each service on first use, start()
 * queues an intent and calls run(), and run() loops until no started service is left, so work that
 * starts further services finishes within one call. record() must be called before the work whose
 * broadcasts it should catch, and close() belongs in the test's @After.
 */
package did.chicapps.cnco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the services, which Robolectric only records as started: it creates
 * each one once, hands it its start requests, lets the workers finish and idles the main looper.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so every start request for a type reaches the one instance created for
	 * it.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	/**
	 * Incremented for each start, so every startCommand gets its own id.
	 */
	private int startId;

	Host() {
		// AsyncTask work runs at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> controller(final Class<T> type) {
		// create() runs the service's onCreate, and computeIfAbsent makes sure this happens once
		// per type.
		return (ServiceController<T>) running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
	}

	<T extends Service> T service(final Class<T> type) {
		return controller(type).get();
	}

	void start(final Intent intent) {
		app.startService(intent);
		run();
	}

	void run() {
		Intent intent;
		// Repeats while idling the loopers has started more services, such as a worker that starts
		// AudioCacheLoader.
		do {
			while ( ( intent = shadowOf(app).getNextStartedService() ) != null ) {
				try {
					// Needs an explicit component: an intent with only an action has a null
					// component here.
					final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					controller(type).withIntent(intent).startCommand(0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			// Other loopers are idled first, so results they post to the main looper are handled
			// in the same pass.
			for ( Looper looper : ShadowLooper.getAllLoopers() ) {
				if ( looper != Looper.getMainLooper() ) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while ( shadowOf(app).peekNextStartedService() != null );
	}

	/**
	 * The local broadcasts of these actions, as they arrive.
	 */
	List<Intent> record(final String... actions) {
		final List<Intent> intents = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for ( String action : actions ) {
			filter.addAction(action);
		}
		// Lets broadcasts that carry CATEGORY_DEFAULT match too; intents with no category match
		// either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// LocalBroadcastManager.sendBroadcast delivers through the main looper, so entries
				// appear only after run() idles it.
				intents.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		receivers.add(receiver);
		return intents;
	}

	/**
	 * Destroys the services and drops the receivers, which the static LocalBroadcastManager would
	 * otherwise keep for the next test.
	 */
	void close() {
		for ( ServiceController<? extends Service> controller : running.values() ) {
			// Destroying runs each service's onDestroy.
			controller.destroy();
		}
		for ( BroadcastReceiver receiver : receivers ) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
	}
	
}
