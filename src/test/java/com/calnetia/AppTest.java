/*
 * Runs the real activity, widget and VpnModule under Robolectric against the stubs. Before each
 * test it resets the engine level, the log and the consent, and makes both bindService and
 * peekService return the stub service's binder. It then resumes MainActivity, so the React context
 * has a current activity, and looks up the module by its JavaScript name. The helpers tap widget
 * views and drain the main looper, run a queued service start by hand, and gather callback answers
 * and emitted statuses from the log.
 */
package com.calnetia;

import static android.app.Activity.*;
import static com.calnetia.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;

import de.blinkt.openvpn.core.*;

// The app under Robolectric, with the OpenVPN service bound as Android would bind it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowPeekingReceiver.class)
public class AppTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its binder is what both binding paths return, so the service VpnManager stores is this same
	 * object the assertions inspect.
	 */
	final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
	/**
	 * Passed to setPrepareResult, it becomes what VpnService.prepare returns, and consent() checks
	 * that this exact object was started for a result.
	 */
	final Intent consent = new Intent("consent");
	/**
	 * Records the arguments of every callback call in order; a call with no arguments is stored as
	 * an empty list.
	 */
	final List<List<Object>> answers = new ArrayList<>();
	ShadowActivity activity;
	VpnModule module;

	// Android answers peekService with a bound service's binder, Robolectric with null
	@Implements(BroadcastReceiver.class)
	public static class ShadowPeekingReceiver extends ShadowBroadcastReceiver {
		/**
		 * Static because Robolectric creates the shadow itself. Setting it to null makes
		 * peekService behave as if nothing were bound.
		 */
		static IBinder bound;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return bound;
		}
	}

	@Before
	public void startApp() {
		// The engine's state outlives a test
		VpnStatus.updateState(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "");
		ShadowLog.clear();
		// Null makes prepare report that consent is already given, so connect goes ahead without
		// asking unless a test sets consent.
		ShadowVpnService.setPrepareResult(null);
		ShadowPeekingReceiver.bound = service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), ShadowPeekingReceiver.bound);
		// setup takes the activity through onResume, which makes it the context's current
		// activity; the consent request is started from it.
		activity = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		// As the JavaScript finds it
		module = (VpnModule) ((ReactApplication) app).getReactNativeHost().getReactContext().getNativeModule("OpenVPNManager");
	}

	SharedPreferences stored() {
		return app.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
	}

	void store() {
		stored().edit().putString("username", "user").putString("password", "secret")
				.putString("country", "de").putString("localizedCountry", "Germany").commit();
	}

	View placeWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		return widgets.getViewFor(widgets.createWidget(VPNWidget.class, R.layout.vpn_widget));
	}

	void tap(View widget, int id) {
		widget.findViewById(id).performClick();
		// Runs the work the click queued on the main looper, such as broadcast deliveries and
		// redraws, before the test reads any view.
		ShadowLooper.idleMainLooper();
	}

	String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	// Runs what was started, as Android would
	void runStartedService() {
		// Gives the queued start intent to the stub service, which reports START and then either
		// CONNECTED or AUTH_FAILED. Clearing drops any leftover starts so later checks see only
		// new ones.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(app).clearStartedServices();
		ShadowLooper.idleMainLooper();
	}

	void answer(Object... args) {
		answers.add(List.of(args));
	}

	// Each status once: the modules of earlier tests hear the engine too
	List<String> events() {
		// Each emit is logged as the event name plus the map, and the regex keeps only the status
		// value; a line without one is left as it is. For example, two lines ending in
		// status=CONNECTING give a single CONNECTING.
		return ShadowLog.getLogsForTag("ReactNativeJS").stream().map(item -> item.msg.replaceAll(".*status=(\\w+).*", "$1")).distinct().toList();
	}

	// The user answers MainActivity's request for consent
	void consent(int resultCode) {
		assertSame(consent, activity.getNextStartedActivityForResult().intent);
		// Cleared before the result arrives, so any prepare call made while the result is handled
		// finds consent already given.
		ShadowVpnService.setPrepareResult(null);
		activity.receiveResult(consent, resultCode, null);
	}

	void connect(String password, boolean withLimitedUse) {
		// true asks for the limited-use notice; "de" is stored as the country and "Germany" as its
		// shown name.
		module.connect("user", password, "de", "Germany", withLimitedUse, this::answer);
	}

	void configure() {
		module.configure("user", "secret", "de", "Germany", false, this::answer);
	}

	@Test
	public void withNothingStoredTheWidgetsPlaceholderOpensTheApp() {
		View widget = placeWidget();
		assertEquals(View.GONE, widget.findViewById(widget_content).getVisibility());
		tap(widget, widget_placeholder);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedValuesShowTheStateAndTheCountryPicker() {
		store();
		View widget = placeWidget();
		assertEquals("Disconnected", text(widget, widget_status));
		assertEquals(0xFFF0734A, ((TextView) widget.findViewById(widget_status)).getCurrentTextColor());
		assertEquals("Germany", text(widget, widget_country));
		tap(widget, widget_change_server_group);
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals("kabanchik://SwitchCountry", picker.getDataString());
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(picker, 0).activityInfo.name);
	}

	@Test
	public void toggleConnectsOrStopsAndRedrawsEveryWidget() {
		store();
		View first = placeWidget();
		View second = placeWidget();
		tap(first, widget_toggle_btn);
		assertEquals("user", shadowOf(app).peekNextStartedService().getStringExtra("username"));
		runStartedService();
		assertEquals("Connected", text(second, widget_status));
		// A second tap while connected stops the tunnel, and the widget that was not tapped
		// redraws as well.
		tap(first, widget_toggle_btn);
		assertEquals("Disconnected", text(second, widget_status));
		tap(first, widget_toggle_btn);
		runStartedService();
		// The third tap left the tunnel up, so this checks that the stop still happens when
		// peekService returns null.
		ShadowPeekingReceiver.bound = null;
		tap(first, widget_toggle_btn);
		assertEquals("Disconnected", text(second, widget_status));
	}

	@Test
	public void toggleDoesNothingWhileConnectingOrWithNothingStored() {
		store();
		// A START level with stored values: the widget shows Connecting, and the tap must start
		// nothing.
		VpnStatus.updateState(VpnStatus.ConnectionStatus.LEVEL_START, "de");
		View widget = placeWidget();
		assertEquals("Connecting…", text(widget, widget_status));
		tap(widget, widget_toggle_btn);
		VpnStatus.updateState(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "");
		widget = placeWidget();
		// The values are cleared after the widget is placed, so its toggle is still there but has
		// nothing stored to connect with.
		stored().edit().clear().commit();
		tap(widget, widget_toggle_btn);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theFirstWidgetPlacedIsReported() {
		// Sent straight to VPNWidget, as Android does when the first instance is added; the
		// analytics stub writes the event to the log.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, VPNWidget.class));
		ShadowLooper.idleMainLooper();
		assertEquals("Widget Enabled", ShadowLog.getLogsForTag("YandexMetrica").get(0).msg);
	}

	@Test
	public void prepareAnswersAtOnce() {
		module.prepare(this::answer);
		assertEquals(List.of(List.of()), answers);
	}

	@Test
	public void connectAsksForConsentConnectsAndGivesTheState() {
		ShadowVpnService.setPrepareResult(consent);
		// Limited use is requested, and the size check shows its notice is posted before consent
		// is answered.
		connect("secret", true);
		assertEquals("Germany", stored().getString("localizedCountry", null));
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
		consent(RESULT_OK);
		runStartedService();
		assertEquals(List.of("CONNECTING", "CONNECTED"), events());
		module.hasConnection(this::answer);
		module.getStatus(this::answer);
		assertEquals(List.of(List.of(true), List.of("CONNECTED")), answers);
	}

	@Test
	public void refusedConsentConnectsNothing() {
		ShadowVpnService.setPrepareResult(consent);
		connect("secret", false);
		consent(RESULT_CANCELED);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void consentGivenBeforeConnectsAtOnceAndAnEmptyPasswordEndsInAuthFailed() {
		// No consent is pending, so the start is queued at once. The stub refuses the empty
		// password and reports AUTH_FAILED and then NOTCONNECTED, which convertStatus keeps as
		// AUTH_FAILED, so distinct leaves two events.
		connect("", false);
		runStartedService();
		assertEquals(List.of("CONNECTING", "AUTH_FAILED"), events());
	}

	@Test
	public void configureStoresAndAnswersTheConsent() {
		configure();
		assertEquals("user", stored().getString("username", null));
		ShadowVpnService.setPrepareResult(consent);
		configure();
		consent(RESULT_OK);
		ShadowVpnService.setPrepareResult(consent);
		configure();
		consent(RESULT_CANCELED);
		ShadowVpnService.setPrepareResult(consent);
		((ReactApplication) app).getReactNativeHost().getReactContext().onHostResume(null);
		configure();
		// In order: consent already given, consent accepted, consent refused, and no activity to
		// ask from.
		assertEquals(List.of(List.of(), List.of(), List.of("Error while configure VPN: not authorized"), List.of("Error while configuring VPN")), answers);
	}

	@Test
	public void disconnectStopsWhatTheWidgetStartedAndLogoutBringsBackItsPlaceholder() {
		store();
		View widget = placeWidget();
		tap(widget, widget_toggle_btn);
		runStartedService();
		// disconnect reaches the service the widget's tap bound, because the bound service is held
		// in VpnManager's static field.
		module.onLogout();
		module.disconnect();
		ShadowLooper.idleMainLooper();
		// Set because the stub's stopVPN calls stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(View.VISIBLE, widget.findViewById(widget_placeholder).getVisibility());
	}
}
