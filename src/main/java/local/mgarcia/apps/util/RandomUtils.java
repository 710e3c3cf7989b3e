package local.mgarcia.apps.util;

import java.util.Random;

public final class RandomUtils {	
	/** This class is just a container for static utility methods. */	
	public static int randomUpTo(int max) {
		// Stays -1 for a negative max. Otherwise the result is 0 to max inclusive, e.g. max 2
		// gives 0, 1 or 2.
		int ret = -1;
		long min = 0;
		Random rand = new Random();
		if (max >= 0) {
			long range = max - min + 1;
			long scaled = (long)(range * rand.nextDouble());
			ret = (int)(scaled + min);
		}
		return ret;
	}
}
