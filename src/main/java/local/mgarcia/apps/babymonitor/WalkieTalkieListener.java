/*
 * Receives conversation callbacks and turns them into service state, peer messages, and posts to
 * two handlers: eventHandler for work on the service's queue and uiHandler for the screen, which
 * may be null. onMessage moves linkState between 0 and 3 and starts or stops monitoring to match.
 * onSignal and onProgress track the active connection count in listener mode. onEvent decodes peer
 * messages, forwarding some types unchanged to eventHandler and copying every event to the UI. The
 * mode (listener or sender) and the channel (Wi-Fi or Bluetooth) select most branches.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import local.mgarcia.apps.babymonitor.demo.R;

import local.mgarcia.apps.battery.BatteryMonitor;
import local.mgarcia.apps.conversa.ConversationListener;

import org.json.JSONObject;

final class WalkieTalkieListener implements ConversationListener {

	final ServeiWalkieTalkie service;
	
	WalkieTalkieListener(ServeiWalkieTalkie service) {
		this.service = service;
	}

	/**
	 * In listener mode the count is stored as connectionCount, forwarded to the peer as message 52
	 * and shown in the UI; reaching the connection limit posts event 27.
	 */
	@Override
	public void onSignal(int type, int count) {
		if (service.conversation!=null) {
			if (ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeListener) {
				service.connectionCount = count;
				// The status text goes to the peer as message 52, where onEvent case 52 parses it
				// as JSON for CONN_ACTIVES.
				String lat = ServeiWalkieTalkie.buildConnectionStatus(count, true);
				service.sendMessage(52, lat);
				if (service.connectionCount>=service.conversation.getMaxConnections() && service.eventHandler!=null) {
					service.eventHandler.obtainMessage(27).sendToTarget();
				}	
				if (service.uiHandler!=null) {
					service.uiHandler.obtainMessage(4, 52, 0, lat).sendToTarget();
				}
			}
		} else {
			service.connectionCount = 0;
		}
		
	}

	@Override
	public void onProgress(int type, int remaining) {
		if (service.conversation!=null) {
			if (ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeListener) {
				service.connectionCount = remaining;
				String lat = ServeiWalkieTalkie.buildConnectionStatus(remaining, false);
				service.sendMessage(52, lat);
				// A count below the maximum means a slot is free. Event 53 restarts the beacon
				// only when beaconSender or serverSession is missing.
				if (service.connectionCount<service.conversation.getMaxConnections() && service.eventHandler!=null) {
					if (service.beaconSender==null || service.serverSession==null) {
						service.eventHandler.obtainMessage(53).sendToTarget();
					}
				}
				if (service.uiHandler!=null) {
					service.uiHandler.obtainMessage(4, 52, 0, lat).sendToTarget();
				}
			}
		} else {
			service.connectionCount = 0;
		}		
	}

	/**
	 * The previous linkState is saved in previousLinkState before the switch overwrites it, so case 0
	 * can tell which state the link dropped from.
	 */
	@Override
	public void onMessage(int type, String action) {
		service.previousLinkState = service.linkState;
		service.serviceState = 0;
		boolean notify = true;
		switch (type) {
		case 0:
			service.linkState = 0;
			service.peerHasCamera = false;
			if (service.conversation!=null) {
				// Notification is suppressed only for a sender on Wi-Fi that dropped from
				// linkState 2, while the conversation state is not 4 and no PIN retry has been
				// made yet.
				notify = service.channelType!=ServeiWalkieTalkie.canalWifi || 
						(ServeiWalkieTalkie.mode!=ServeiWalkieTalkie.modeSender || service.previousLinkState!=2) || 
						service.conversation.getState()==4 || service.pinRequested;
				if (service.getStreamerState()== 0) {
					// With the streamer idle (state 0), pendingPlay remembers autoReconnect.
					// Conversation statuses 1, 2, 3 and 5 show the ready notification; any other
					// status shows the lost-connection notification with pendingPlay as its
					// reconnect flag.
					service.pendingPlay = service.autoReconnect;
					if (service.conversation.getStatus()==1 ||
						service.conversation.getStatus()==5 ||	
						service.conversation.getStatus()==2 ||
						service.conversation.getStatus()==3) {
						service.updateNotification((String)service.getText(R.string.stat_notify_parat), !service.notifyEnabled, false, R.drawable.ic_stat_notify_msg_sense_connexio);
					} else {
						service.updateNotification((String)service.getText(R.string.stat_notify_perduaConnexio), true, service.pendingPlay, R.drawable.ic_stat_notify_msg_sense_connexio);
					}
				}
				service.resetState();
			} 
			if (notify && service.uiHandler!=null) {
				service.uiHandler.obtainMessage(5).sendToTarget();
				service.closeVideoActivity(false);
			}	
			if (service.flashlight!=null) {
				service.flashlight.setTorch(false);
			}
			if (service.player!=null) {
				service.stopPlayer();
			}
			// The listener stops battery and temperature monitoring. batteryMonitor is nulled so
			// that case 3's null check builds a fresh one on the next connection.
			if (ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeListener) {
				if (service.batteryMonitor!=null) {
					service.batteryMonitor.stopMonitoring();
					service.batteryMonitor = null;
				}				
				if (service.temperatureSensor!=null) {
					service.temperatureSensor.stop();
					service.stopTemperatureSensor();
				}
				// With no connections left and a status other than 2, the listener starts the
				// conversation again if its channel's radio is still up and the streamer is not in
				// state 1. Otherwise beacons stop, or with keepAwake event 13 restarts the
				// streamer.
				if (service.conversation!=null && service.conversation.getConnectionCount()==0 && service.conversation.getStatus()!=2) {
					if ((service.conversation.getChannelId()==ServeiWalkieTalkie.canalWifi &&  
						 service.wifiHelper!=null && (service.wifiHelper.isActive() ||service.wifiHelper.isTethering())) ||
						 (service.conversation.getChannelId()==ServeiWalkieTalkie.canalBluetooth &&
						 service.bluetoothHelper!=null && service.bluetoothHelper.isActive())) { 
						 if (service.getStreamerState()!=1) {
							 service.conversation.start();
						 }
					} else {	 
						if (!service.keepAwake) {
							service.stopBeacons();
						} else {
							service.eventHandler.obtainMessage(13).sendToTarget();
						}
					}
				}
			} else {
				// For the sender, status 4 posts event 22 (the stopped notification) only when
				// notifying without keepAwake. With keepAwake, status 4 restarts the streamer via
				// 13, and status 5 stops a running streamer (state 2) via 31.
				if (notify && service.conversation!=null) {
					switch (service.conversation.getStatus()) {
						case 4:
							if (service.eventHandler!=null && !service.keepAwake) {
								service.eventHandler.obtainMessage(22).sendToTarget();
							}
						break;
						default:break;
					}
				}
				if (service.keepAwake && service.conversation!=null) {
					switch (service.conversation.getStatus()) {
					case 4:
						service.eventHandler.obtainMessage(13).sendToTarget();
					break;
					
					case 5:
						 if (service.getStreamerState()== 2) {
							 service.eventHandler.obtainMessage(31).sendToTarget();
						 }
					break;
					
					default:break;
					}
				}
			}
			// The close broadcast is sent here unless it was already sent inside the notify block.
			if (!notify || service.uiHandler==null) {
				service.closeVideoActivity(false);
			}
			break;
			
		case 1:
			service.linkState = 1;
			// Event 26 readies the Wi-Fi side and the beacon. The stateTracker start is
			// synchronized on the tracker and is skipped once it is tampered.
			service.eventHandler.obtainMessage(26).sendToTarget();
			if (service.autoStart) {
				if (service.callMonitor!=null) {
					service.callMonitor.silenceRinger();
				}		
			}	
			if (service.stateTracker!=null) {
				synchronized (service.stateTracker) {
					if (!service.stateTracker.tampered) {
						service.stateTracker.start();
					}
				}	
			}
			if (service.channelType==ServeiWalkieTalkie.canalWifi && service.wifiHelper!=null) {
				service.wifiHelper.setTethering(service.wifiHelper.isTethering());
			}	
		break;
		
		case 2:
			service.linkState = 2;
		break;
		
		case 3:
			service.linkState = 3;
			// pendingPlay is cleared because the link is up. The Wi-Fi helper is stopped unless
			// tethering is on, in which case tethering is kept enabled.
			service.pendingPlay = false;
			if (service.channelType == ServeiWalkieTalkie.canalWifi && service.wifiHelper!=null) {
				if (service.wifiHelper.isTethering()) {
					service.wifiHelper.setTethering(true);
				} else {
					service.wifiHelper.setTethering(false);
					service.wifiHelper.stop();
				}
			}
			// A running streamer (state 2) is released through event 34 before the connected
			// notification is shown.
			if (service.getStreamerState()== 2) {
				service.eventHandler.obtainMessage(34).sendToTarget();
			}	
			service.showConnected();
			service.stopAlarm();
			if (service.motionEnabled && service.motionDetector!=null) {
				service.motionDetector.start();
			}
			if (ServeiWalkieTalkie.mode==ServeiWalkieTalkie.modeListener) {
				// Event 19 prepares the flashlight and player. When the speaker is off, the stored
				// interval is reapplied after the speaker mode.
				service.eventHandler.obtainMessage(19).sendToTarget();
				if (service.speakerOn) {
					service.setSpeakerMode(true);
				} else {
					service.setSpeakerMode(false);
					service.setIntervalSeconds(service.intervalSeconds, false);
				}
				// The battery monitor is created once per connection. The previous level is moved
				// to previousBatteryLevel before the new one is read, so low-battery checks can compare
				// the two.
				if (service.batteryMonitor==null) {
					service.batteryMonitor = new BatteryMonitor(service.getApplicationContext(), new WalkieTalkieBatteryListener(this));
					service.startTemperatureSensor();
					// If any step of the first battery read throws, the remaining steps are
					// skipped silently, so monitoring may not start for this connection.
					try {
						service.batteryMonitor.requestLevel();
						service.previousBatteryLevel = service.batteryLevel;
						service.batteryLevel = service.batteryMonitor.getLevel();
						service.charging = service.batteryMonitor.isCharging();
						service.sendMessage(4, service.batteryLevel, String.valueOf(service.charging));
						service.batteryMonitor.startMonitoring();
					} catch (Exception e) {}
				}	
			} else  {	
				// The sender sends 43, which the listener's onEvent answers with
				// sendConfiguration. Both modes then send 24, answered by the peer with its
				// version as 25.
				service.sendMessage(43);
			} 	
			service.sendMessage(24);
			if (service.stateTracker!=null) {
				synchronized (service.stateTracker) {
					if (!service.stateTracker.tampered) {
						service.stateTracker.start();
					}
				}	
			}
		break;	
		
		default:break;
		}

		// The UI gets message 1 only when notify holds and either the link reached 3 or the
		// streamer is idle. Type 4 never reaches it.
		if (service.uiHandler!=null && notify && (type==3 || 
				service.getStreamerState()== 0) &&
				type!=4) {
			service.uiHandler.obtainMessage(1, type, 0, action).sendToTarget();
		}
		
	}

	@Override
	public void onActiveChanged(boolean state) {
		service.connectedFlag = state;
		if (service.uiHandler!=null) {
			if (state) {
				service.uiHandler.obtainMessage(7, 1, 0, null).sendToTarget();
			} else {
				service.uiHandler.obtainMessage(7, 0, 0, null).sendToTarget();
			}
		}	
		// In an active sender session, activation schedules restartTask after 250 ms unless
		// lastTimestamp is 3 s old or less; for example, a stamp set 2 s ago skips it.
		// Deactivation cancels any pending restartTask.
		if (service.eventHandler!=null && ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeSender && service.sessionActive) {
			if (state) {
				if ((System.currentTimeMillis() - service.lastTimestamp)>3000L) {
					service.eventHandler.postDelayed(service.restartTask, 250L);
				}	
			} else {
				service.eventHandler.removeCallbacks(service.restartTask);
			}
		}
	}

	@Override
	public void onAudio(byte[] buffer, int offset, int count) {
	}

	@Override
	public void onClose() {
		if (service.eventHandler!=null) {
			// Event 23 either retries the PIN once or resets the session.
			service.eventHandler.obtainMessage(23).sendToTarget();
		}	
		
	}

	@Override
	public void onEvent(int type, int priority, String args, int count) {
		switch (type) {
		case 1:
		case 2:
		case 14:
		case 16:
		case 17:
		case 37:
		case 38:
		case 39:
		case 44:
		case 45:
			// These types run on eventHandler with priority as arg1, count as arg2 and args as
			// obj.
			service.eventHandler.obtainMessage(type, priority, count, args).sendToTarget();
		break;
		
		case 3:
			service.applySensitivity(priority, false);
		break;
		
		case 4:
			// A low-battery alert is shown only while discharging, at a level from 1 to 10 that is
			// falling: 10 then 9 alerts, 9 then 9 does not. While charging, rising from 10 or
			// below to above 10 restores the connected notification.
			service.previousBatteryLevel = service.batteryLevel;
			service.batteryLevel = priority;
			service.charging = Boolean.valueOf(args);
			if (!service.charging) {
				if (service.batteryLevel>0 && service.batteryLevel<=10 && service.batteryLevel<service.previousBatteryLevel) {
					service.updateNotification((String)service.getText(R.string.stat_notify_bateriaBaixa), true, false, R.drawable.ic_stat_notify_msg_alerta);
				}
			} else if (service.previousBatteryLevel<=10 && service.batteryLevel>10) {
				service.showConnected();
			}
		break;
		
		case 5:
			service.applyVolume(priority, false);
		break;
		
		case 6:
			service.screenBlank = true;
		break;
		
		case 7:
			service.screenBlank = false;
		break;
		
		case 12:
			String mobileName = null;
			String mobilePhone = null;
		try {		
			JSONObject inlet = new JSONObject(args);	
			mobilePhone = inlet.optString("TELEFON");
			mobileName = inlet.optString("NOM");
		} catch (Exception e) {}
			// mobileName falls back to the phone number only when parsing failed, because
			// optString returns empty text rather than null for a missing key.
			mobileName = (mobileName!=null) ? mobileName : mobilePhone;
			Intent call = new Intent();
			PackageManager manager = service.getApplicationContext().getPackageManager();
			List<ResolveInfo> list = manager.queryIntentActivities(new Intent(Intent.ACTION_DIAL), PackageManager.MATCH_DEFAULT_ONLY);
			// The dial intent is attached only when some activity handles ACTION_DIAL. Otherwise
			// the alert carries an empty Intent.
			boolean safe = list.size() > 0;
			if (safe) {
				call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mobilePhone));
			}	
			service.showAlertNotification(String.format((String)service.getText(R.string.stat_notify_trucadaPerduda), mobileName), call);
		break;	
		
		case 18:
			service.hasStatus = false;
		break;
		
		case 24:
			// Replies with appVersionCode as message 25. On receiving 25, a mismatch with the
			// local version posts UI message 8.
			service.sendMessage(25, service.appVersionCode);
		break;
		
		case 25:
			service.peerVersionCode = priority;
			if (service.peerVersionCode!=service.appVersionCode && service.uiHandler!=null) {
				service.uiHandler.obtainMessage(8).sendToTarget();
			}
		break;
		
		case 40:
			// Only the listener sets checkConnection. Without a UI, the video activity is closed
			// with true.
			if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeListener) {
				service.checkConnection = true;
			}
			service.serviceState = 0;
			service.showConnected();
			if (service.uiHandler==null) {
				service.closeVideoActivity(true);
			}	
		break;
		
		case 43:			
			if (ServeiWalkieTalkie.mode == ServeiWalkieTalkie.modeListener) {
				service.sendConfiguration();	
			}
		break;
		
		case 49:		
			// args must be parseable float text, because parseFloat's exception is not caught
			// here.
			service.temperature = Float.parseFloat(args);
		break;	
		
		case 50:
			service.setIntervalSeconds(priority, false);
		break;
		
		case 52:
			try {		
				JSONObject inlet = new JSONObject(args);	
				service.connectionCount = inlet.optInt("CONN_ACTIVES", 0);
			} catch (Exception e) {}
			// More than one active connection on the peer shows a warning; parse failure keeps the
			// previous count.
			if (service.connectionCount>1) {
				service.updateNotification((String)service.getText(R.string.stat_notify_multiplesConnexionsANado), !service.notifyEnabled, false, R.drawable.ic_stat_notify_msg_alerta);
			} else {
				service.showConnected();
			}	
		break;
		
		case 54:
			try {		
				JSONObject inlet = new JSONObject(args);	
				// optInt gives 0 and optBoolean false for missing keys, so absent fields set
				// sensitivity and volume to 0 and clear peerHasCamera.
				service.applySensitivity(inlet.optInt("SENSIBILITAT"), false);
				service.applyVolume(inlet.optInt("VOLUM"), false);
				service.peerHasCamera = inlet.optBoolean("CAMERA");
			} catch (Exception e) {}
		break;	
		
		default:break;
		}
		
		// Every event, including the forwarded ones, is copied to the UI as message 4 with the
		// type as arg1 and priority as arg2.
		if (service.uiHandler!=null) {
			service.uiHandler.obtainMessage(4, type, priority, args).sendToTarget();
		}		
	}

	@Override
	public void onStall() {
	}

	@Override
	public void onStop() {
	}
	
	@Override
	public void onRecordingStarted() {
		if (service.isOutgoing() && service.uiHandler!=null) {
			service.uiHandler.obtainMessage(51).sendToTarget();
		}	
	}

	@Override
	public void onRecordingFailed() {
		// A failed recording ends an outgoing talk, and the UI hears of it through message 20 in
		// either direction.
		if (service.isOutgoing()) {
			service.stopTalking();
		}
		if (service.uiHandler!=null) {
			service.uiHandler.obtainMessage(20).sendToTarget();	
		}	
		
	}

}
