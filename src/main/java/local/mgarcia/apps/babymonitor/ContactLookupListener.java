/*
 * Reacts to phone call states for the walkie-talkie service, and only an incoming ring does any
 * work. On ringing, while the service is in listener mode, it looks up the caller's contact name
 * and puts the number and the upper-cased name into a JSON object. It then sends that object
 * through the service's sendMessage with code 12. Idle, started, answered and ended calls are
 * ignored.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.contacts.ContactLookup;
import local.mgarcia.apps.telephony.CallStateListener;

import org.json.JSONException;
import org.json.JSONObject;

final class ContactLookupListener implements CallStateListener {
  
  final ServeiWalkieTalkie service;
  
  ContactLookupListener(ServeiWalkieTalkie service) {
    this.service = service;
  }
  
  @Override
  public final void onIdle() {}

  @Override
  public final void onCallStarted() {}

  @Override
  public final void onCallAnswered() {}

  @Override
  public final void onRinging(String number) {
    ContactLookup finder = new ContactLookup(service.getApplicationContext());
    
    JSONObject json = new JSONObject();
    if (service.mode == service.modeListener) {
      finder.loadByNumber(number);
      
      String name = finder.getDisplayName();
      // A number with no matching contact is sent with an empty name rather than null, so NOM
      // still holds a string.
      if (name == null) {
        name = "";
      } else {
        name = name.toUpperCase();
      }
      
      // If a put fails, the exception is swallowed and the JSON built so far is still sent.
      try {
        json.put("TELEFON", number);
        json.put("NOM", name);
      } catch (JSONException e) {
      }
  
      service.sendMessage(12, json.toString());
    }
  }

  @Override
  public final void onCallEnded() {}
}
