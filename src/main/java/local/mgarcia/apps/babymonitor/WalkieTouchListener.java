/*
 * Acts when the finger lifts from two ToggleSeekBar selectors. The connect selector calls
 * connectLink or disconnectLink from connectSwitch's state, and the connection-type selector
 * chooses Wi-Fi when on and Bluetooth when off. It always returns false, so the bars still handle
 * the touch themselves.
 */
package local.mgarcia.apps.babymonitor;

import android.view.MotionEvent;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.views.ToggleSeekBar;

final class WalkieTouchListener implements View.OnTouchListener
{
	final BMWalkieTalkie walkie;
	
	WalkieTouchListener(final BMWalkieTalkie bmWalkieTalkie)
	{
		super();
		walkie = bmWalkieTalkie;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) 
	{
		// The cast requires each view using this listener to resolve to a ToggleSeekBar by id; the
		// result is read only in the connection-type case.
		ToggleSeekBar selector = (ToggleSeekBar)walkie.findViewById(v.getId());

		
		switch(v.getId())
		{
			case R.id.selectorConnectarDesconnectar:
			
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					// The bar already stands where the finger left it, as for the connection type.
					if(!walkie.connectSwitch.isOn())
					{
						BMWalkieTalkie.disconnectLink(walkie);
					}
					else
					{
						BMWalkieTalkie.connectLink(walkie);
					}
				}
				
				break;
			case R.id.selectorTipusConnexio:
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(selector.isOn()){
						walkie.selectWifi();
					}
					else{
						walkie.selectBluetooth();
					}
				}
				break;
		}

		return false;
	}
}
