/*
 * On a long press of the walkie's sensitivity seek bar, calls BMWalkieTalkie.enableRetransmission
 * with the activity; long presses on any other seek bar sharing this listener do nothing.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.views.LongClickListener;
import local.mgarcia.apps.views.LongClickableSeekBar;

final class SensitivityChangeListener implements LongClickListener
{
	final BMWalkieTalkie walkie;
	
	SensitivityChangeListener(final BMWalkieTalkie bmWalkieTalkie)
	{
		super();
		walkie = bmWalkieTalkie;
	}

	@Override
    public final void onLongClick(final LongClickableSeekBar seekBar)
	{
		switch(seekBar.getId())
		{
			case R.id.selectorSensibilitatWalki:
				BMWalkieTalkie.enableRetransmission(walkie);
				
				break;
		}
	}
}
