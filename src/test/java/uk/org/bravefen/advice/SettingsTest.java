/*
 * Robolectric tests of first-run setup and the settings screen. Choices made in setup are stored,
 * a daily alarm is set only with auto-update on, and Preference edits the same keys with the same
 * codes.
 */
package uk.org.bravefen.advice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.bravefen.advice.content.AlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Wraps the application's AlarmManager, where alarms set by the activities are recorded.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Idles the main looper after setSelection so any posted selection callback runs before the
	 * next step.
	 */
	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunSetupStoresTheChoicesAndSetsADailyAlarm() {
		FirstLoadSetup setup = Robolectric.buildActivity(FirstLoadSetup.class).setup().get();
		// Nation position 3 is stored as the code "NI".
		select((Spinner) setup.findViewById(R.id.nation_spinner), 3);
		setup.findViewById(R.id.auto_update_checkbox).performClick();
		// Ticking auto-update shows the update-time layout, and the second test checks that
		// unticking hides it.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.auto_update_layout).getVisibility());
		// Slot position 2 is stored as "14", the third of the entry values 4, 8, 14 and 20 checked
		// in the last test.
		select((Spinner) setup.findViewById(R.id.update_slot_spinner), 2);
		setup.findViewById(R.id.threeg_update_checkbox).performClick();
		setup.findViewById(R.id.firstload_ok_btn).performClick();

		assertEquals("NI", FeedTestSupport.prefs().getString("country_pref", null));
		assertEquals("14", FeedTestSupport.prefs().getString("update_time_pref", null));
		assertTrue(FeedTestSupport.prefs().getBoolean("auto_update_pref", false));
		assertTrue(FeedTestSupport.prefs().getBoolean("3g_update_pref", false));
		assertFalse(FeedTestSupport.prefs().getBoolean("firstload", true));
		// Takes the next recorded alarm, here the one OK set. An interval of INTERVAL_DAY shows it
		// repeats daily.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// OK ends the setup screen as well as storing the choices.
		assertTrue(setup.isFinishing());
	}

	@Test
	public void withoutAutoUpdateOkSetsNoAlarmAndResetsTheSlot() {
		FirstLoadSetup setup = Robolectric.buildActivity(FirstLoadSetup.class).setup().get();
		setup.findViewById(R.id.auto_update_checkbox).performClick();
		select((Spinner) setup.findViewById(R.id.update_slot_spinner), 2);
		// Unticking after picking slot 2 undoes the pick, so OK then stores the default "4" and
		// schedules nothing.
		setup.findViewById(R.id.auto_update_checkbox).performClick();
		assertEquals(View.GONE, setup.findViewById(R.id.auto_update_layout).getVisibility());
		setup.findViewById(R.id.firstload_ok_btn).performClick();

		assertFalse(FeedTestSupport.prefs().getBoolean("firstload", true));
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals("4", FeedTestSupport.prefs().getString("update_time_pref", null));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsStoreAPickedNationAsItsCodeAndTheSameKeys() {
		Preference settings = Robolectric.buildActivity(Preference.class).setup().get();
		ListPreference nation = (ListPreference) settings.findPreference("country_pref");
		// Index 1 stores "SC" while the list shows "Scotland", so settings keep nation codes, as
		// setup does.
		nation.setValueIndex(1);
		assertEquals("SC", FeedTestSupport.prefs().getString("country_pref", null));
		assertEquals("Scotland", nation.getEntry());

		ListPreference slot = (ListPreference) settings.findPreference("update_time_pref");
		assertEquals(Arrays.asList("4", "8", "14", "20"), Arrays.asList(slot.getEntryValues()));
		// With nothing stored, the slot defaults to "4" and both checkboxes start unticked.
		assertEquals("4", slot.getValue());
		assertFalse(((CheckBoxPreference) settings.findPreference("auto_update_pref")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("3g_update_pref")).isChecked());
	}
}
