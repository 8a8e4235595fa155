/*
 * Checks the move tab. Calibration listens to the accelerometer for ten seconds. After that, a
 * reading that strays from the calibrated ones launches the chosen favourite as a jolt. Readings
 * reach the registered listeners through Robolectric's SensorManager shadow, and the listener list
 * shows whether the app is listening.
 */
package org.galvora.estimandroid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.StimUnit;

/** The move tab: calibrate the accelerometer, then launch a favourite when the phone moves. */
@RunWith(RobolectricTestRunner.class)
public class MotionTest {
	/**
	 * Shared with reading(), and set once the test has added the accelerometer.
	 */
	static Sensor sensor;

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void reading(float x, float y, float z) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
	}

	@Test
	public void calibratedMovementLaunchesTheChosenFavouriteAsAJolt() throws Exception {
		TestApp app = new TestApp();
		// Slot 2 holds the favourite. Entry 0 of the action list is favourite 1, which is unset.
		main m = app.restartWithFavourites("2", "L,2,30,40,50,60");
		sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(sensor);
		StimUnit unit = app.connectUsb(m, true);
		TestApp.tab(m, 3);
		assertEquals("Favourite 1 not set", m._motionaction.GetItem(0));
		m._calibrate.getObject().performClick();
		reading(0.5f, -0.5f, 9.8f);
		// One second into calibration the label counts down from 9. Nine more seconds finish it,
		// and the listener is removed.
		TestApp.idle(1000);
		assertEquals("Calibrating...9", m._results.getText());
		reading(-0.5f, 0.5f, 9.6f);
		TestApp.idle(9000);
		assertEquals("Calibrated", m._results.getText());
		assertTrue(m._motionrun.getEnabled() && shadowOf(sensors()).getListeners().isEmpty());

		m._motionrun.getObject().performClick();
		// A reading close to the calibrated ones gives OK, while x at 3 counts as movement.
		reading(0.1f, 0.1f, 9.7f);
		assertEquals("OK", m._results.getText());
		m._motionaction.getObject().setSelection(2);
		reading(3f, 0.1f, 9.7f);
		assertEquals("Movement detected!", m._results.getText());
		app.waitFor(() -> unit.a == 30 && unit.b == 40);
		// The listener is off while the jolt runs and is back after its K at 3.5 s.
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		TestApp.idle(3500);
		app.sent(unit, "K");
		assertTrue(!shadowOf(sensors()).getListeners().isEmpty());

		// Entry 0 is an unset favourite, so movement gives Invalid favourite. All stop then turns
		// motion run off and stops listening.
		m._motionaction.getObject().setSelection(0);
		reading(3f, 0.1f, 9.7f);
		assertEquals("Invalid favourite", m._results.getText());
		m._allstop.getObject().performClick();
		assertTrue(!m._motionrun.getChecked() && shadowOf(sensors()).getListeners().isEmpty());
	}
}
