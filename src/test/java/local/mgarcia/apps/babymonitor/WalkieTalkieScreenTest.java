package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieScreenTest {
	private final WalkieUnit unit = new WalkieUnit();

	@After
	public void stop() throws Exception {
		unit.stop();
	}

	@Test
	public void smoke() throws Exception {
		unit.wifiOn().open(ServeiWalkieTalkie.modeListener);
		System.out.println("width " + unit.screen.connectSwitch.getWidth() + " bound " + (unit.screen.service != null));
		unit.babyWaits();
		System.out.println("state " + unit.service.getLinkState());
	}
}
