/*
 * Turns source state events into controller actions.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.netstate.StateListener;

final class SourceEventHandler implements StateListener
{
    final MonitorController owner;

    SourceEventHandler(MonitorController controller)
    {
        owner = controller;
    }

    public final void onStateChanged(int state)
    {
        switch (state)
        {
        case 0:
            // State 0 enables the source again only if it still reports 0 when the event arrives.
            if ((owner.source != null) && (owner.source.getState() == 0))
                owner.source.enable();
            break;

        case 2:
        case 4:
        case 6:
            // States 2, 4 and 6 post message 36 and then ask the controller to start polling;
            // other states are ignored.
            if (owner.handler != null)
                owner.handler.obtainMessage(36).sendToTarget();
            owner.startThread();
            break;

        default:
            break;
        }
    }
}
