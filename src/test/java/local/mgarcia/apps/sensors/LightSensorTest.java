/*
 * Drives LightSensor through Robolectric's shadow SensorManager. Each poll registers a listener,
 * takes one reading and unregisters, and only changed values reach the SensorValueListener.
 * Without a light sensor, startDefault returns false.
 */
package local.mgarcia.apps.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LightSensorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every value handed to the listener, in order.
	 */
	private final List<Float> levels = new ArrayList<Float>();
	private final LightSensor sensor = new LightSensor(app, new SensorValueListener() {
		public void onValueChanged(float value) { levels.add(value); }
	});

	@After
	public void stop() {
		// Ends polling so no registration carries into the next test.
		sensor.stop();
	}

	@Test
	public void eachPollTakesOneReadingAndOnlyChangesAreReported() throws Exception {
		ShadowSensorManager manager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		manager.addSensor(light);

		assertTrue(sensor.startDefault());
		for (int i = 0; i < 50 && manager.getListeners().isEmpty(); i++) {
			Thread.sleep(20);
		}
		manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 20f }).build());
		assertEquals(List.of(20f), levels);
		assertTrue("unregistered until the next poll", manager.getListeners().isEmpty());

		sensor.onValueChanged(20f);
		sensor.onValueChanged(5f);
		assertEquals(List.of(20f, 5f), levels);
	}

	@Test
	public void pollingStartsAgainAfterAStop() throws Exception {
		ShadowSensorManager manager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		manager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		assertTrue(sensor.startDefault());
		sensor.stop();
		assertTrue(sensor.startDefault());
	}

	@Test
	public void deviceWithoutTheSensorDoesNotStart() {
		// No sensor was added to the shadow manager here.
		assertFalse(sensor.startDefault());
	}
}
