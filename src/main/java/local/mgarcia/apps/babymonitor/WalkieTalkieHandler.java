/*
 * Processes the numbered events posted to it and applies them to ServeiWalkieTalkie: screen
 * blanking, streamer and beacon start and stop, playing a status file, a PIN retry, reconnection,
 * the switch to the video activity, and full shutdown. Most cases finish by echoing a message to
 * uiHandler, and every such echo is skipped while no UI is attached. Events 101 and 102 run the
 * same teardown: reset, shutdown, UI notice or FiAnormal screen, close broadcast, video close,
 * then stopSelf.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import local.marc.flash.FlashController;
import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.FileUtils;

/**
 * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
 * creates it.
 */
final class WalkieTalkieHandler extends Handler {

	final ServeiWalkieTalkie service;
	
	WalkieTalkieHandler(ServeiWalkieTalkie service) {
		super();
		this.service = service;
	}
	
@Override
public void handleMessage(Message msg) {
	// arg2 carries the count that onEvent forwards. Only case 14 uses it, as the first argument to
	// sendTextMessage.
	int count = msg.arg2;
 	switch (msg.what) { 
 		case 1:
 			// While flashDisabled is set, requests to blank or unblank the screen are ignored.
 			if (!service.flashDisabled) {	
 				service.applyScreenBlank(true);
 			}	
 		break;	
 		case 2:
 			if (!service.flashDisabled) {
				service.applyScreenBlank(false);
			}
 		break;	 	
		case 13:
			// Restarts the streamer. In sender mode on Wi-Fi, it also reapplies tethering from the
			// current hotspot state before restarting the Wi-Fi helper.
			service.startStreamer();
			if (service.channelType == ServeiWalkieTalkie.canalWifi && service.wifiHelper!=null && ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeSender) {
				service.wifiHelper.setTethering(service.wifiHelper.isHotspotOn());
				service.wifiHelper.start();
			}
			if (service.uiHandler!=null) {
				service.uiHandler.obtainMessage(13).sendToTarget();	
			}
		break;
 		case 14: 		
 			// Answers the peer with the loaded music list wrapped in a new String and sent as a
 			// text message.
 			String json = new String(service.loadMusicList());
 			service.sendTextMessage(count, json);
 		break;
		case 16:
			new FileUtils();
			service.hasStatus = true;
			// msg.obj must be a non-null String holding a path; otherwise the cast or the String
			// copy throws. Only the listener plays the file, but both modes show statusText to the
			// UI.
			service.statusDetail = new String((String)msg.obj);
			service.statusText = FileUtils.removeExtension(FileUtils.getFileName(service.statusDetail));
			if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeListener) {
				service.playFile(service.statusDetail);
			}	
			if (service.uiHandler!=null) {
				service.uiHandler.obtainMessage(4, 16, 0, service.statusText).sendToTarget();
			}	
		break;
		case 17:
			// Stops playback and tells the UI with message 4 and arg1 17.
			service.stopPlayer();
			if (service.uiHandler!=null) {
				service.uiHandler.obtainMessage(4, 17, 0, "").sendToTarget();
			}	
		break;
		case 19:
			// The flashlight controller and media player are created only if missing, so repeated
			// 19 events reuse them. Sending starts first when a conversation exists.
			if (service.conversation != null) service.conversation.startSending();
			if (service.flashlight==null) {
				service.flashlight = new FlashController(service.getApplicationContext(), new HandlerFlashListener(this));
			}
			if (service.player==null) {
				service.player = new MediaPlayer();
			}
		break;
		case 22:
				// Ignored once linkState is 3. Only the sender passes autoReconnect into the
				// stopped notification; the listener always passes false.
				if (service.linkState!= 3) {
					boolean reconnect = false;
	 				if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeSender) {
	 					reconnect = service.autoReconnect;
	 				} 	
					service.updateNotification((String)service.getText(R.string.stat_notify_parat), true, reconnect, R.drawable.ic_stat_notify_msg_sense_connexio);
					if (service.uiHandler!=null) {
						service.uiHandler.obtainMessage(22).sendToTarget();
					}	
				}
		break;
		case 23:
			if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeSender) {
				// A retry happens only on a Wi-Fi session in pinMode 1 before the link reached 3
				// and before any retry; pinRequested blocks a second one. For example, pin 1234 is
				// retried as -1234L.
				if (service.channelType == ServeiWalkieTalkie.canalWifi && 
					service.pinMode==1 && 
					ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeSender && service.linkState!= 3 && !service.pinRequested) {
					service.resetSession();
					service.stopClientChannel();
					// One retry with the sign flipped, for a PIN typed without its leading '*'.
					service.pinRequested = true;
					service.startPinSession(service.pinNumber * -1L);
				} else {	
					// Any other close in sender mode simply resets the session and posts UI
					// message 2. The listener ignores event 23.
					service.resetSession();
					if (service.uiHandler!=null) {
 						service.uiHandler.obtainMessage(2).sendToTarget();
 					}
				}	
			}
		break;
		case 26:
			// On Wi-Fi with a helper present, it reapplies tethering, restarts the helper and
			// starts the beacon. The waiting notification is set on either channel.
			if (service.channelType == ServeiWalkieTalkie.canalWifi && service.wifiHelper!=null) {
				service.wifiHelper.setTethering(service.wifiHelper.isHotspotOn());
				service.wifiHelper.start();
				service.startBeacon();
			}	
			service.updateNotification((String)service.getText(R.string.stat_notify_esperantConnexio), false, false, R.drawable.ic_stat_notify_msg_sense_connexio);
		break;
		case 27:
			service.stopBeacons();
		break;
		case 31:
			service.stopStreamer();
		break;
		case 32:
			// The notification shows the streamer client count through the format string. The
			// previous channel is then reused: Bluetooth reconnects by the remembered name and
			// device.
			service.updateNotification(String.format((String)service.getText(R.string.stat_notify_reconnectant_CanalActivat), Integer.valueOf(service.getStreamerClients())), false, false, R.drawable.ic_stat_notify_msg_sense_connexio);
			if (service.uiHandler!=null) {
				service.uiHandler.obtainMessage(33).sendToTarget();
			}
			if (service.channelType == ServeiWalkieTalkie.canalBluetooth) {
				service.connectBluetooth(service.remoteName, service.remoteDevice);
			} else {
				// With auto-connect on it searches for the peer instead of dialling the remembered
				// IP.
				if (service.isAutoConnectWifi()) {
					service.startDiscovery();
				} else {	
					service.connectWifi(service.remoteIp);
				}	
			}
		break;
		case 34:
			service.releaseAll();
			if (service.uiHandler!=null) {
				service.uiHandler.obtainMessage(34).sendToTarget();
			}
		break;
		case 35:
			if (service.channelType == ServeiWalkieTalkie.canalWifi) {
				service.updateNotification((String)service.getText(R.string.stat_notify_reconnectant_ActivantCanalWifi), false, false, R.drawable.ic_stat_notify_msg_sense_connexio);
			} else {
				service.updateNotification((String)service.getText(R.string.stat_notify_reconnectant_ActivantCanalBluetooth), false, false, R.drawable.ic_stat_notify_msg_sense_connexio);
			}	
			if (service.uiHandler!=null) {
				service.uiHandler.obtainMessage(35).sendToTarget();
			}	
		break;
		case 36:
			if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeListener) {
				// startSession receives channelType as it was before setChannelType switches it to
				// Wi-Fi. wifiHelper is dereferenced here without a null check, so it must already
				// exist.
				service.startSession(service.channelType);
				service.setChannelType(ServeiWalkieTalkie.canalWifi);
				service.setLastPin(service.wifiHelper.getIpValue());
				service.setSsid(service.wifiHelper.getSsid());
				if (service.uiHandler!=null) {
					service.uiHandler.obtainMessage(36).sendToTarget();
				}	
			}
		break;
		case 37:
			// In pin mode 2, the peer is answered with 38 instead of opening video. Otherwise
			// checkConnection is cleared, serviceState becomes 1, and the video activity starts in
			// a new task carrying MODE, which a service context needs in order to start an
			// activity.
			if (service.getPinMode()==2) {
				service.sendMessage(38);
			} else {
				service.checkConnection = false;
				service.serviceState = 1;	
			 	Intent override = new Intent();
				override.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				override.putExtra("MODE", ServeiWalkieTalkie.mode);
				override.setClass(service, BMVideoWalkieTalkie.class);
				service.startActivity(override);
			}	
		break;
		case 38:
			// Acts only while pendingSwitch is set and clears it first, so a repeated 38 opens the
			// video activity only once.
			if (service.pendingSwitch) {
				service.pendingSwitch = false;
				service.serviceState = 2;
				service.showConnected();
			 	Intent override = new Intent();
				override.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				override.putExtra("MODE", ServeiWalkieTalkie.mode);
				override.setClass(service, BMVideoWalkieTalkie.class);
				service.startActivity(override);
			}	
		break;
		case 39:	
			// pendingSwitch is cleared in both modes, but only the sender returns to serviceState
			// 0 and tells the UI.
			service.pendingSwitch = false;	
			if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeSender) {
				service.serviceState = 0;
				service.showConnected();
				if (service.uiHandler!=null) {
					service.uiHandler.obtainMessage(39).sendToTarget();
				}	
			}
		break;
		case 44:
			// playingAlert tracks alert playback, and the speaker is forced on while an alert
			// plays and released on 45.
			service.playingAlert = true;
			service.applySpeakerMode(true, false);
		break;
		case 45:
			service.playingAlert = false;
			service.applySpeakerMode(false, false);
		break;
		case 53:
			service.startBeacon();
		break;	
		case 101:
			// Without an attached UI, FiAnormal is launched as a new task, clearing any activities
			// above an existing instance and kept out of history. With a UI, message 4 carries 101
			// as arg1. The close broadcast and stopSelf on the static instance then end
			// everything.
			service.resetSession();
			service.shutdown();
			if (service.uiHandler==null) {
				Intent show = new Intent();
				show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NO_HISTORY);
				show.setClass(service, FiAnormal.class);
				service.startActivity(show);
			} else {
 				service.uiHandler.obtainMessage(4, 101, 0).sendToTarget();
 			}	
			service.sendBroadcast(new Intent("local.example.apps.babymonitor.tancarBMWalkieTalkie"));
			service.closeVideoActivity(false);
			ServeiWalkieTalkie.instance.stopSelf();
		break;
		case 102:
			// Identical teardown to 101, except that the UI receives 102 as arg1.
			service.resetSession();
			service.shutdown();
			if (service.uiHandler==null) {
				Intent show = new Intent();
				show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NO_HISTORY);
				show.setClass(service, FiAnormal.class);
				service.startActivity(show);
			} else {	
 				service.uiHandler.obtainMessage(4, 102, 0).sendToTarget();
 			}	
			service.sendBroadcast(new Intent("local.example.apps.babymonitor.tancarBMWalkieTalkie"));
			service.closeVideoActivity(false);
			ServeiWalkieTalkie.instance.stopSelf();
		break;
		default:
		break;
	}	
}

}
