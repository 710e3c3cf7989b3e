package local.mgarcia.apps.babymonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.FileUtils;
import local.mgarcia.apps.dialogs.ProgressTextDialog;
import local.mgarcia.apps.util.ScreenHelper;

/**
 * <p>
 * Activitat que mostra la llista de gravacions.
 * </p>
 */
public class LlistaGravacions extends ActionBarActivity
{

    /** Classe. */
    private static final String TAG = LlistaGravacions.class.getSimpleName();

    /** Adaptador. */
    RecordingsAdapter adapter;

    /** Llista de fitxers. */
    ListView listView;

    /** Boto per gravar una nova emissio. */
    Button recordButton;

    /** Element seleccionat. Informa de la posicio. */
    int selectedPosition;

    /** Element seleccionat. Contem la informacio de l'element seleccionat. */
    HashMap selectedItem;

    /** Aplicacio. */
    private BabyMonitorApp app;

    /** Llista de gravacions emmagatzemades. */
    ArrayList recordings = null;

    /** Reproductor d'audio. */
    MediaPlayer mediaPlayer = new MediaPlayer();

    /** Tasca que executa el progres de la reproduccio. */
    PlaybackProgressTask playTask;

    /** Dialeg de progres. */
    ProgressTextDialog progressDialog = null;

    /** Dialeg. */
    Dialog dialog = null;

    /** Utilitat per treballar amb fitxers. */
    FileUtils fileUtils = new FileUtils();

    /** Oient que s'activa quan la reproduccio s'atura. */
    private MediaPlayer.OnCompletionListener completionListener;

    /** Oient per gravar un nou audio. */
    private View.OnClickListener recordClickListener;

    /**
     * Creeu una nova instancia de {@code LlistaGravacions}.
     */
    public LlistaGravacions()
    {
        // Listeners are built once here and shared, so views recreated on a configuration change
        // reuse the same instances.
        playTask = null;
        completionListener = new StopOnCompletionListener(this);
        recordClickListener = new NewRecordingClickListener(this);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        final ActionBar actionBar;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llista_gravacions);
        app = (BabyMonitorApp) getApplicationContext();
        actionBar = getSupportActionBar();
        // The full subtitle is shown only when the trial is active and no promo is active; any
        // other combination shows the demo subtitle.
        if ((((BabyMonitorApp) getApplicationContext()).isTrialActive()) && !((BabyMonitorApp) getApplicationContext()).isPromoActive()) {
            actionBar.setSubtitle(R.string.app_name_subtitolFull);
        } else {
            actionBar.setSubtitle(R.string.app_name_subtitolDemo);
        }
        // The boolean call on the action bar is made after the subtitle is chosen and before the
        // views are initialised.
        actionBar.setDisplayHomeAsUpEnabled(true);
        initViews();
        loadTitleFont();
        // Orientation is requested after the views exist, so a later rotation re-enters
        // onConfigurationChanged instead of recreating the activity only if the manifest declares
        // it.
        updateOrientation();
        // Hardware volume keys adjust the music stream, matching the stream type set on the player
        // before playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again on a configuration change, so every view reference and
        // listener must be rebound before the list is reloaded.
        setContentView(R.layout.llista_gravacions);
        initViews();
        loadTitleFont();
        updateOrientation();
        // The new ListView has no adapter yet, so the recordings are rebuilt from disk here rather
        // than waiting for onResume.
        loadRecordings();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume picks up recordings created or changed while another activity
        // was in front.
        loadRecordings();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The progress task is cancelled before the player is released so it does not keep polling
        // a released player.
        if (null != playTask) {
            try {
                playTask.cancel(true);
                playTask = null;
            } catch (final Exception e) {
                // do nothing
            }
        }
        if (null != progressDialog) {
            try {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            } catch (final Exception e) {
                // do nothing
            }
        }
        try {
            // After release the player is set to null; any later use of mediaPlayer in this
            // instance would throw, so this must stay the last player access.
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (final Exception e) {
            // do nothing
        }
        // Only the dialog is handled outside a try block, so an exception from cancel or dismiss
        // here propagates.
        if (null != dialog) {
            dialog.cancel();
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Construeix un Intent cap a BMCangur o BMWalkieTalkie segons el mode de
     * l'aplicacio.
     *
     * @return L'intent construït.
     */
    @Override
    public final Intent getSupportParentActivityIntent()
    {
        final Intent intent;
        intent = new Intent();
        // Display mode 1 targets BMCangur; every other value targets BMWalkieTalkie with the
        // listener mode passed as the "MODE" extra.
        if (app.getDisplayMode() == 1) {
            intent.setClass(this, BMCangur.class);
        } else {
            intent.setClass(this, BMWalkieTalkie.class);
            intent.putExtra("MODE", ServeiWalkieTalkie.modeListener);
        }
        return intent;
    }

    /**
     * Carrega el tipus de lletra pel títol de la pàgina.
     */
    private void loadTitleFont()
    {
        final TextView titol;
        final Typeface typeFace;
        // The font is loaded from assets on every call, including each configuration change.
        typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
        titol = (TextView) findViewById(R.id.etqTitolGravacions);
        titol.setTypeface(typeFace);
    }

    /**
     * Inicialitza les vistes.
     */
    private void initViews()
    {
        // list
        listView = (ListView) findViewById(R.id.llistaGravacions);
        // A new item listener is created for each ListView because the view is replaced on
        // configuration changes.
        listView.setOnItemClickListener(new RecordingItemClickListener(this));
        // record button
        recordButton = (Button) findViewById(R.id.btnGravarAudio);
        recordButton.setOnClickListener(recordClickListener);
    }

    /**
     * Carrega la llista de gravacions.
     */
    final void loadRecordings()
    {
        final File dir;
        int i;
        int total;
        String nom;
        String nomCurt;
        String nomAbsolut;
        long tamany;
        File[] files;
        HashMap<String, Object> item;
        RecordingsAdapter adapter;
        int duration;
        final MediaPlayer probe;
        // load list
        dir = new File(AppConstants.audioDir);
        // Any earlier list is dropped and a fresh one built, so positions in recordings always
        // match the adapter built below.
        recordings = new ArrayList<HashMap<String, Object>>();
        // NOM: 'nom_fitxer'              Nom curt del fitxer audio.
        // DURACIO: '00:00'               Durada. Format mm:ss
        // TAMANY: '99999 Kb'             Tamany del fitxer en Kb.
        // NOM_ABSOLUT: 'nom_full_path'   Nom amb el nom absolut.
        files = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the list is then
        // empty rather than failing.
        if (null == files) {
            total = 0;
        } else {
            total = files.length;
        }
        // Durations are read with a player of their own, so a recording playing on the shared one
        // goes on when the list is rebuilt.
        probe = new MediaPlayer();
        for (i = 0; i < total; i++) {
            nom = files[i].getName();
            nomCurt = fileUtils.removeExtension(nom);
            nomAbsolut = files[i].getAbsolutePath();
            tamany = files[i].length();
            item = new HashMap<String, Object>();
            item.put("NOM", nomCurt);
            item.put("NOM_ABSOLUT", nomAbsolut);
            // Size is shown in whole kilobytes using integer division: 1536 bytes shows as "1 Kb"
            // and files under 1024 bytes as "0 Kb".
            item.put("TAMANY", (tamany / 1024) + " Kb");
            duration = 0;
            // Empty files are not handed to the player and keep a duration of 0.
            if (0 != tamany) {
                try {
                    // The probe is prepared only to read the duration and reset afterwards,
                    // leaving it idle for the next file.
                    probe.setDataSource(nomAbsolut);
                    probe.prepare();
                    duration = probe.getDuration();
                    probe.reset();
                } catch (final Exception e) {
                    // A file the player cannot read keeps a duration of 0, and the probe is reset
                    // for the following files.
                    probe.reset();
                }
            }
            // Duration in milliseconds becomes mm:ss, minutes counting on past 60: 3725000 ms
            // gives "62:05".
            item.put("DURACIO", String.format("%02d:%02d", duration / 60000, (duration / 1000) % 60));
            recordings.add(item);
        }
        probe.release();
        adapter = new RecordingsAdapter(this, recordings);
        // The adapter is set on the ListView using a local variable; the adapter field is left
        // unchanged.
        listView.setAdapter(adapter);
        // Enable context menu for list items
        registerForContextMenu(listView);
    }

    /**
     * Reprodueix una gravacio des dels oients de la llista.
     *
     * @param gravacions Activitat.
     * @param pathNom Nom del fitxer d'audio a reproduir
     * @param nomCurt Nom amb el que es mostra a la llista
     */
    static void startPlayback(final LlistaGravacions gravacions, final String pathNom, final String nomCurt)
    {
        gravacions.playRecording(pathNom, nomCurt);
    }

    /**
     * Reprodueix la gravacio.
     *
     * @param pathNom Nom del fitxer d'audio a reproduir
     * @param nomCurt Nom amb el que es mostra a la llista
     */
    private void playRecording(final String pathNom, final String nomCurt)
    {
        try {
            progressDialog = new ProgressTextDialog(LlistaGravacions.this);
            // The bannerReproduint string must take one %s argument, which is filled with the
            // display name.
            progressDialog.setMessage(String.format((String) getText(R.string.bannerReproduint), nomCurt));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setButton(getText(android.R.string.cancel), new StopPlaybackClickListener(this));
            progressDialog.setOnCancelListener(new StopPlaybackCancelListener(this));
            progressDialog.show();
            // The number and percent labels can only be hidden after show(), once the dialog's
            // views exist.
            progressDialog.hideProgressNumber();
            progressDialog.hideProgressPercent();
            // Any running progress task is cancelled before a new one is created, so at most one
            // task is referenced.
            if (null != playTask) {
                playTask.cancel(true);
                playTask = null;
            }
            playTask = new PlaybackProgressTask(this);
            // setDataSource requires an idle player; it throws if the player still holds a
            // previous file.
            mediaPlayer.setDataSource(pathNom);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.prepare();
            // The progress task starts before playback so it is already running when audio begins.
            playTask.execute();
            mediaPlayer.start();
        } catch (final Exception e) {
            e.printStackTrace();
            // A file the player cannot open or prepare leaves it idle again, closes the dialog as
            // its cancel button would, and is told to the user.
            mediaPlayer.reset();
            progressDialog.cancel();
            Toast.makeText(getApplicationContext(), R.string.errReproduccio, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.clear();
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderIcon(R.drawable.ic_dialog);
        menu.setHeaderTitle(R.string.txtSeleccionarOpcio);
        getMenuInflater().inflate(R.menu.context_llistagravacions, menu);
    }

    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final AdapterView.AdapterContextMenuInfo info;
        final int itemId;
        final boolean result;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The list position is stored in a field so dialog callbacks can find the same item later.
        selectedPosition = info.position;
        itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.opcReproduir:
                selectedItem = (HashMap) recordings.get(selectedPosition);
                playRecording((String) selectedItem.get("NOM_ABSOLUT"), (String) selectedItem.get("NOM"));
                // Play returns false while delete and rename return true to mark the selection as
                // handled.
                result = false;
                break;
            case R.id.opcEliminar:
                showRecordingDialog(0);
                result = true;
                break;
            case R.id.opcRenombrar:
                showRecordingDialog(1);
                result = true;
                break;
            default:
                result = false;
        }
        // Clears the adapter field only; the ListView keeps the adapter it was given.
        adapter = null;
        return result;
    }

    /**
     * Mostra el dialeg.
     *
     * @param id Identificador del dialeg.
     */
    private void showRecordingDialog(final int id)
    {
        final Bundle extras;
        // Looks up the item using the position stored by the context menu; the lookup fails if the
        // list was rebuilt with fewer items in between.
        selectedItem = (HashMap) recordings.get(selectedPosition);
        extras = new Bundle();
        extras.putString("NOM_ABSOLUT", (String) selectedItem.get("NOM_ABSOLUT"));
        extras.putString("NOM_CURT", (String) selectedItem.get("NOM"));
        // The previous dialog is cancelled before showDialog, and onCreateDialog sets the field
        // again when it builds a new dialog.
        if (null != dialog) {
            dialog.cancel();
            dialog = null;
        }
        // Extras reach onCreateDialog only the first time an id is shown; after that the activity
        // reuses the dialog and calls onPrepareDialog.
        showDialog(id, extras);
    }

    /**
     * Elimina el fitxer de la gravacio de la posicio indicada.
     *
     * @param gravacions Activitat.
     * @param position Posicio de la gravacio a la llista.
     * @return Resultat de l'eliminacio.
     */
    static boolean deleteRecording(final LlistaGravacions gravacions, final int position)
    {
        final HashMap item = (HashMap) gravacions.recordings.get(position);
        // Deletes the file at the absolute path stored in the entry; the list itself is not
        // updated here.
        return gravacions.fileUtils.delete((String) item.get("NOM_ABSOLUT"));
    }

    /**
     * Canvia el nom del fitxer de la gravacio de la posicio indicada. Si no
     * s'indica cap nom, se'n genera un a partir de la data i hora actuals.
     *
     * @param gravacions Activitat.
     * @param position Posicio de la gravacio a la llista.
     * @param nouNom Nou nom sense extensio, o null.
     * @return Resultat del canvi de nom.
     */
    static boolean renameRecording(final LlistaGravacions gravacions, final int position, final String nouNom)
    {
        final HashMap item = (HashMap) gravacions.recordings.get(position);
        final String nomAbsolut = (String) item.get("NOM_ABSOLUT");
        // The target is always in the audio directory with the .3ga extension, wherever the source
        // file is.
        final String prefix = AppConstants.audioDir + FileUtils.separatorChar;
        final Calendar now = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // A null name gives a timestamp name; for example 7 March 2024 at 14:05:09 gives
        // "20240307_140509.3ga".
        final String desti = nouNom == null
                ? prefix + format.format(now.getTime()) + ".3ga"
                : prefix + nouNom + ".3ga";
        // Its own name leaves the file as it is (moving a file onto itself would empty it), and a
        // name another recording holds fails rather than overwrite it.
        return desti.equals(nomAbsolut) || (!new File(desti).exists() && gravacions.fileUtils.moveFile(nomAbsolut, desti));
    }

    /**
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args)
    {
        final AlertDialog.Builder builder;
        final String nomCurt;
        final LayoutInflater factory;
        factory = LayoutInflater.from(getApplicationContext());
        nomCurt = args.getString("NOM_CURT");
        switch (id)
        {
            case 0:
                try {
                    builder = new AlertDialog.Builder(LlistaGravacions.this);
                    builder.setIcon(R.drawable.ic_dialog);
                    builder.setTitle(R.string.opcEliminar);
                    // This message is built once at creation; onPrepareDialog rewrites it each
                    // time the dialog is shown again.
                    builder.setMessage(String.format((String) getText(R.string.consultaEliminarFitxer), fileUtils.removeExtension((String) selectedItem.get("NOM"))));
                    builder.setPositiveButton(R.string.opcEliminar, new DeleteConfirmListener(this));
                    builder.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this));
                    dialog = builder.create();
                } catch (final Exception e) {
                    // do nothing
                }
                break;
            case 1:
                // The edit-text layout is passed to the confirm listener so it can read the name
                // typed in the dialog.
                final View renameView = factory.inflate(R.layout.dialog_edittext, null);
                builder = new AlertDialog.Builder(LlistaGravacions.this);
                builder.setIcon(R.drawable.ic_dialog);
                builder.setTitle(R.string.opcRenombrar);
                builder.setMessage(String.format((String) getText(R.string.consultaRenombrar), fileUtils.removeExtension(nomCurt)));
                builder.setView(renameView);
                builder.setPositiveButton(R.string.canviar, new RenameConfirmListener(this, renameView));
                builder.setNegativeButton(android.R.string.cancel, new CloseDialogListener(this));
                dialog = builder.create();
                break;
            default:
                // do nothing
        }
        // Unknown ids return whatever dialog the field already holds, which may be null.
        return dialog;
    }

    /**
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        final AlertDialog alertDialog;
        switch (id)
        {
            case 0:
                alertDialog = (AlertDialog) dialog;
                // Messages are refreshed from selectedItem because a reused dialog would otherwise
                // show the first item's name.
                alertDialog.setMessage(String.format((String) getText(R.string.consultaEliminarFitxer), fileUtils.removeExtension((String) selectedItem.get("NOM"))));
                break;

            case 1:
                alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(String.format((String) getText(R.string.consultaRenombrar), fileUtils.removeExtension((String) selectedItem.get("NOM"))));
                break;
            default:
                // do nothing
        }
    }

    /**
     * Actualitza el comportement de la Activitat amb la informacio de pantalla.
     * Si el tipus de pantalla no es 1 i hi ha rotacio automatica, permet canvis
     * d'orientacio. Altrament fixa l'orientacio vertical.
     */
    private void updateOrientation()
    {
        final ScreenHelper screenHelper;
        int screenSize;
        boolean useSensor;
        screenHelper = new ScreenHelper(this.getApplicationContext());
        screenSize = screenHelper.getScreenLayout();
        // Layout 1 always locks the screen to portrait; any other value follows the sensor when
        // auto-rotate is on.
        switch (screenSize)
        {
            case 1:
                useSensor = false;
                break;
            case 2:
            case 3:
            default:
                useSensor = true;
        }
        if (useSensor && screenHelper.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
