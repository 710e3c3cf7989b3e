/*
 * Builds the settings screen for one of two modes from an XML resource, chosen by the "MODE"
 * extra, and keeps each preference's summary showing its current value. On the first creation for
 * a mode it stores the summary text of each preference that has a stored value as a format
 * template in a static map. refreshSummaries and onSharedPreferenceChanged then fill that template
 * with the value: list preferences show their entry label, and the phone number shows the contact
 * name. In walkie-talkie mode, preferences that belong only to the sender or only to the listener
 * side are disabled according to the "MODE_WALKIETALKIE" extra. The change listener is registered
 * in onResume and removed in onPause, so summaries follow changes only while the screen is in
 * front.
 */
package local.mgarcia.apps.babymonitor;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.HashMap;
import java.util.Map;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.a.Base64Codec;
import local.mgarcia.apps.contacts.ContactLookup;

/**
 * Settings screen for the cangur mode (1) or the walkie-talkie mode (2). Mode comes from the
 * "MODE" intent extra, read again whenever the activity is recreated, and stays in a static field.
 */
public class Preferencies extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener{

	private static final String TAG = Preferencies.class.getSimpleName();
	
	private BabyMonitorApp app;
	
	
	/**
	 * Snapshot of all stored values, used only to decide which keys get a captured template.
	 */
	private Map screenValues = null;
	
	/**
	 * Fresh snapshot taken on each refreshSummaries call.
	 */
	private Map prefValues = null;
	
	/**
	 * Stays -1 when there are no extras; -1 matches neither walkie-talkie side, so setModeEnabled
	 * then disables every mode-dependent preference.
	 */
	private int walkieTalkieMode = -1;
	
	/**
	 * Attached only to the phone number preference, and only in mode 1.
	 */
	Preference.OnPreferenceClickListener phoneClickListener =
    		new ContactPickerPreferenceClickListener(this);
	
	/**
	 * Indexed by mode. It is static, so templates are captured once per mode for the life of the
	 * process, even when the activity is recreated.
	 */
	private static boolean[] summaryInitialized = new boolean[3];
	
	/**
	 * Static because the static updateSummary reads it to pick the template map of the current
	 * mode.
	 */
	private static int mode_select = -1;
	
	// Original summary texts (with a %s placeholder) per mode, keyed by preference key
	private static HashMap summaryTemplates = new HashMap();
		
 	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Extras are read on every creation: a recreated screen, after a rotation, keeps the
		// intent that started it.
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
			mode_select = extras.getInt("MODE");
			walkieTalkieMode = extras.getInt("MODE_WALKIETALKIE");
		}
		
		app = (BabyMonitorApp) this.getApplicationContext();
		
		// The action bar exists only from API 11. Its subtitle reflects the trial and promo state.
		// Any exception here, such as a missing action bar, is swallowed so the screen still
		// loads.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				final ActionBar ab = this.getActionBar();
				
				if (app != null)
				{
					if (app.isTrialActive() && !app.isPromoActive())
					{
						ab.setSubtitle(local.mgarcia.apps.babymonitor.demo.R.string.app_name_subtitolFull); 
					}
					else
					{
						ab.setSubtitle(local.mgarcia.apps.babymonitor.demo.R.string.app_name_subtitolDemo);
					}
					ab.setDisplayHomeAsUpEnabled(true); 
				}
				else
					ab.setDisplayHomeAsUpEnabled(false);
					
			}
			catch (Exception e)
	  		{
				;
	  		}
		}
		// A mode other than 1 or 2 loads no preferences at all.
		switch (mode_select)
		{
			case 1:
				addPreferencesFromResource(local.mgarcia.apps.babymonitor.demo.R.xml.preferencies_cangur);
				
				Preference phonePref = findPreference("numTelefonAvis");
				phonePref.setOnPreferenceClickListener(phoneClickListener);				
				break;
			case 2:
				addPreferencesFromResource(local.mgarcia.apps.babymonitor.demo.R.xml.preferencies_walkietalkie);
				break;
		}
		
		
		try 
		{
			// Capture must happen before refreshSummaries. After a refresh the summaries hold
			// formatted values, so capturing again would lose the %s placeholder.
			if (!summaryInitialized[mode_select])
			{
				String aux = "";
				HashMap templates = new HashMap();
				
				// Only keys that already have a stored value are visited, so a preference with no
				// stored value gets no template.
				screenValues = getPreferenceScreen().getSharedPreferences().getAll();
				
				for (Map.Entry<String, ?>  item: ((Map<String, ?>) screenValues).entrySet())
				{
					Preference pref = getPreferenceScreen().findPreference(item.getKey());
					
					if (pref != null)
					{
						if (pref.getSummary() != null)
						{
							// Summaries in the XML escape a literal percent as %%, which stays so
							// the text works as a format template.
							aux = pref.getSummary().toString();
							
							templates.put(item.getKey(), aux);
						}
					}
				}
				
				// The mode is autoboxed to an Integer key, the same key updateSummary uses for its
				// lookup.
				summaryTemplates.put(mode_select, templates);
				
				summaryInitialized[mode_select] = true;
			}
		}
		catch (RuntimeException rte)
		{
			;
		}
		catch (Exception e)
		{
			;
		}
		
		// Runs before setModeEnabled, so the replacement summaries set below overwrite the
		// formatted ones.
		refreshSummaries();
		
		// Preferences that apply only to the sender are enabled only when this device is the
		// sender, and connexionsSimultanies only when it is the listener. Two of them also show a
		// fixed text while disabled.
		if (mode_select == 2)
		{
			setModeEnabled(findPreference("silenciarWalkieTalkieResponsable"), ServeiWalkieTalkie.modeSender);
			setModeEnabled(findPreference("alertarParesVibracio"), ServeiWalkieTalkie.modeSender);
			setModeEnabled(findPreference("alertarPersistentmentConnexioPerduda"), ServeiWalkieTalkie.modeSender);
			setModeEnabled(findPreference("tempsRetransmissio"), ServeiWalkieTalkie.modeSender, true, getResources().getString(local.mgarcia.apps.babymonitor.demo.R.string.prefs_valorCostatPares));
			setModeEnabled((PreferenceScreen) findPreference("preferenceScreenVideo"), ServeiWalkieTalkie.modeSender, true, getResources().getString(local.mgarcia.apps.babymonitor.demo.R.string.prefs_valorCostatPares));
			setModeEnabled(findPreference("connexionsSimultanies"), ServeiWalkieTalkie.modeListener);
		}
		
		
		// The rating entry gets its title and summary formatted with the store name, and a view
		// intent on a URI decoded from one of two Base64 strings chosen by the trial and promo
		// state. Any exception skips the rest of this setup.
		Intent webIntent = new Intent(Intent.ACTION_VIEW); 
		
		try
		{
			Preference puntuarPref = (Preference) findPreference("puntuar");
			
			String puntuarTitol = getApplicationContext().getString(local.mgarcia.apps.babymonitor.demo.R.string.prefs_Titol_Puntuar, 
							"Google Play");
			String puntuarResum = getApplicationContext().getString(local.mgarcia.apps.babymonitor.demo.R.string.prefs_Desc_Puntuar, 
							"Google Play");
	    
			String data;
			
			if ((app != null)&&((!app.isTrialActive())||(app.isPromoActive())))
				data = new String(Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZGVtbw=="));
		    else
		    	data = new String(Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA=="));

			webIntent.setData(Uri.parse(data)); 
			puntuarPref.setTitle(puntuarTitol);
			puntuarPref.setSummary(puntuarResum);
			puntuarPref.setIntent(webIntent);
		}
		catch (Exception e)
		{
			;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{	
			// Paired with the unregister in onPause. Changes made while the screen is paused are
			// picked up by refreshSummaries only when the activity is next created.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		catch (RuntimeException rte)
		{
			;
		}
		catch (Exception e)
		{
			;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		catch (RuntimeException rte)
		{
			;
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Up navigation follows the app display mode: mode 1 returns to BMCangur, any other mode
	 * returns to BMWalkieTalkie with the listener mode as extra.
	 */
	@Override 
	public Intent getParentActivityIntent (){
		Intent intent = new Intent();

		if (app.getDisplayMode() == 1)
		{
    		intent.setClass(this, BMCangur.class);
		}
		else
		{
			intent.setClass(this, BMWalkieTalkie.class);
			intent.putExtra("MODE", ServeiWalkieTalkie.modeListener);
		}
		
    	return intent;
	};
	
	private void setModeEnabled(Preference objecte, int mode)
	{
		setModeEnabled(objecte, mode, false, null);
	}
	
	/**
	 * The preference is enabled only when walkieTalkieMode equals the given mode. When disabled
	 * and setSummary is true, a non-null summary replaces the current one.
	 */
	private void setModeEnabled(Preference objecte, int mode, boolean setSummary, String summary)
	{
		if (walkieTalkieMode == mode)
		{
			objecte.setEnabled(true);
		}
		else
		{
			objecte.setEnabled(false);
			
			if (setSummary)
			{
				if (summary != null)
					objecte.setSummary(summary);
			}
		}
	}

	/**
	 * Updates the summary of every stored value that is not a Boolean. A String is used directly,
	 * while any other type fails the String cast and is retried as an Integer. For example, a
	 * stored Integer 5 ends up as "5". Any failure outside the inner try silently ends the loop.
	 */
	private void refreshSummaries()
	{
		String tmp = "";
		
		try 
		{
			
			prefValues = getPreferenceScreen().getSharedPreferences().getAll();
			
			for (Map.Entry<String, ?>  item: ((Map<String, ?>) prefValues).entrySet())
			{
				Preference pref = getPreferenceScreen().findPreference(item.getKey());
				
				if ((item.getValue() == null) || ((item.getValue() != null) && (item.getValue().getClass() != Boolean.class)))
				{
					try 
					{
						tmp = (String) item.getValue();
						
						if (tmp != null)
						{
							if (item.getKey().compareToIgnoreCase("numTelefonAvis") == 0)
							{
								// Only the phone number key gets the contact name added to it.
								tmp = withContactName(tmp);
							}
						}
						
						updateSummary(pref,tmp);
					}
					catch (Exception e)
					{
						updateSummary(pref,((Integer) item.getValue()).toString());
					}
				}
			}
		} 
		catch (Exception e)
		{
			;
		}
	}
	
	/**
	 * Picks the text to insert into the captured template: an empty string for a checkbox, the raw
	 * value for an edit text, and the entry label at the value's index for a list. For example,
	 * the template "Delay: %s" with a list value whose entry label is "10 s" becomes "Delay: 10
	 * s". A preference whose summary is null is left untouched.
	 */
	static private void updateSummary(Preference preferencia, String valor)
	{
		if (preferencia != null)
		{
			if (preferencia.getSummary() != null)
			{
				String tmp;
				
				if (preferencia.getClass() == CheckBoxPreference.class)
				{
					tmp = null;
				}
				else 
					if (preferencia.getClass() == EditTextPreference.class)
					{
						tmp = valor;
					}
					else 
						if (preferencia.getClass() == ListPreference.class)
						{
							int i = ((ListPreference) preferencia).findIndexOfValue(valor);
							tmp = (String) ((ListPreference) preferencia).getEntries()[i];
						}
						else
							tmp = valor;
				
				if (tmp == null)
				{
					tmp = "";
				}
				
				// The template comes from the static map of the current mode, so a key that was
				// not captured for that mode has no template to format.
				preferencia.setSummary(String.format(new String((String) ((HashMap) summaryTemplates.get(mode_select)).get(preferencia.getKey())), tmp));
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		Preference pref = getPreferenceScreen().findPreference(key);
		
		// Keys the service writes that are not on this screen have no preference to update.
		if ((pref != null) && (pref.getClass() != CheckBoxPreference.class))
		{
			// An empty device name is replaced by the default label and written back. The
			// walkie-talkie defaults are applied first without overwriting values that are already
			// set.
			if (key.compareToIgnoreCase("nomDispositiuNado") == 0)
			{
				PreferenceManager.setDefaultValues(this, local.mgarcia.apps.babymonitor.demo.R.xml.preferencies_walkietalkie, false);
				
				SharedPreferences.Editor edicio = PreferenceManager.getDefaultSharedPreferences(this).edit();
				String nomDispositiu = PreferenceManager.getDefaultSharedPreferences(this).getString("nomDispositiuNado", null);
				
				if ((nomDispositiu == null)||(nomDispositiu.length()==0))
					nomDispositiu = (String) this.getText(local.mgarcia.apps.babymonitor.demo.R.string.etq_DispositiuNado);
				
				edicio.putString("nomDispositiuNado", nomDispositiu);
				edicio.commit();
			}

			// getString throws ClassCastException when the key holds an int, which falls through
			// to reading it with getInt.
			try 
			{
				updateSummary(pref, sharedPreferences.getString(key, null));
			}
			catch (Exception e)
			{
				updateSummary(pref, ((Integer) sharedPreferences.getInt(key, 0)).toString());
			}
			
		}
	}
	
	/**
	 * For request code 1 with RESULT_OK, the "telefon" extra is shown in the phone summary along
	 * with the contact name. This method changes only the summary, not the stored preference.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		String telef = "";
		
		switch (requestCode) 
		{
            case 1 : 
            	if (resultCode == RESULT_OK) 
            	{
            		Bundle extras = data.getExtras();
            		if (extras != null)
            		{
            			telef = (String) extras.get("telefon");
            			
            			updateSummary(getPreferenceScreen().findPreference("numTelefonAvis"), withContactName(telef));
            		}
            	}
            break;
		}
		
	}
	
	/**
	 * Adds " - " and the upper-cased display name when the lookup finds one. For example,
	 * "5550100" with a contact named "Home" becomes "5550100 - HOME". Without a match, the number
	 * is returned as it was given.
	 */
	private String withContactName(String telef)
	{
		String nomTelefon;
		ContactLookup lookup = new ContactLookup(this.getApplicationContext());
		
		nomTelefon = new String(telef);
		lookup.loadByNumber(telef);
		
		if (lookup.getDisplayName() != null)
			nomTelefon = nomTelefon + " - " + lookup.getDisplayName().toUpperCase();
		
		return nomTelefon;
	}
}
