package local.mgarcia.apps.babymonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.FileUtils;
import local.mgarcia.apps.storage.StringListStore;
import local.mgarcia.apps.storage.UriUtils;
import local.mgarcia.apps.dialogs.ProgressTextDialog;
import local.mgarcia.apps.util.ScreenHelper;

/**
 * <p>
 * Classe que mostra la llista de musiques.
 * </p>
 */
public class LlistaMusiques extends ActionBarActivity
{

    /** Classe. */
    private static final String TAG = LlistaMusiques.class.getSimpleName();

    /** Adaptador. */
    MusicAdapter adapter;

    /** Llista de fitxers. */
    ListView listView;

    /** Boto per afegir una nova musica. */
    Button addButton;

    /** Element seleccionat. Informa de la posicio. */
    int selectedIndex;

    /** Element seleccionat. Contem la informacio de l'element seleccionat. */
    HashMap selectedItem;

    /** Llistat de les musiques de la llista. */
    StringListStore playlist;

    /** Aplicacio. */
    private BabyMonitorApp app;

    /** Llista de musiques carregades. */
    ArrayList tracks = null;

    /** Reproductor d'audio. */
    MediaPlayer mediaPlayer = new MediaPlayer();

    /** Tasca que executa el progres de la reproduccio. */
    PlaybackProgressTask2 playTask;

    /** Dialeg de progres. */
    ProgressTextDialog progressDialog = null;

    /** Dialeg. */
    Dialog dialog = null;

    /** Utilitat per a treballar amb fitxers. */
    FileUtils fileUtils = new FileUtils();

    /** Oient que s'activa quan la reproduccio s'atura. */
    private MediaPlayer.OnCompletionListener completionListener;

    /** Oient per afegir una nova musica. */
    private View.OnClickListener addClickListener;

    /**
     * Creeu una nova instancia de {@code LlistaMusiques} .
     */
    public LlistaMusiques()
    {
        // The playlist is created on first load rather than here, because a context is needed to
        // open the store.
        playTask = null;
        playlist = null;
        completionListener = new MusicCompletionListener(this);
        addClickListener = new AddMusicClickListener(this);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        final ActionBar actionBar;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llista_musiques);
        app = (BabyMonitorApp) getApplicationContext();
        actionBar = getSupportActionBar();
        // The full subtitle is shown only when the trial is active and no promo is active;
        // otherwise the demo subtitle is shown.
        if ((((BabyMonitorApp) getApplicationContext()).isTrialActive()) && !((BabyMonitorApp) getApplicationContext()).isPromoActive()) {
            actionBar.setSubtitle(R.string.app_name_subtitolFull);
        } else {
            actionBar.setSubtitle(R.string.app_name_subtitolDemo);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        initViews();
        loadTitleFont();
        // The playlist must load after initViews, because it sets the adapter on the list view.
        loadPlaylist();
        updateOrientation();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.llista_musiques);
        initViews();
        loadTitleFont();
        // After the layout is inflated again, the tracks are rebuilt so the new ListView gets an
        // adapter; the stored playlist is not reopened.
        loadPlaylist();
        updateOrientation();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The progress task is cancelled before the player is released so it stops reading from
        // it.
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
            // The player is released and set to null; nothing after this may use mediaPlayer.
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (final Exception e) {
            // do nothing
        }
        // The dialog is the only item cleaned up without a try block, so exceptions here
        // propagate.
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
        // Display mode 1 targets BMCangur; any other value targets BMWalkieTalkie with the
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
     * Carrega la font pel títol de la pàgina.
     */
    private void loadTitleFont()
    {
        final TextView titol;
        final Typeface typeFace;
        typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
        titol = (TextView) findViewById(R.id.etqTitolMusiques);
        titol.setTypeface(typeFace);
    }

    /**
     * Inicialitza les vistes.
     */
    private void initViews()
    {
        // list
        listView = (ListView) findViewById(R.id.llistaMusiques);
        listView.setOnItemClickListener(new MusicListItemClickListener(this));
        // add button
        addButton = (Button) findViewById(R.id.btnAfegirMusica);
        addButton.setOnClickListener(addClickListener);
    }

    /**
     * Carrega la llista de musiques.
     */
    final void loadPlaylist()
    {
        final List<String> items;
        HashMap<String, Object> item;
        MusicAdapter adapter;
        int duration;
        File f;
        String nom;
        String nomCurt;
        final MediaPlayer probe;
        // The store is created and read from disk only once per instance; later calls reuse the
        // copy in memory.
        if (null == playlist) {
            playlist = new StringListStore(getApplicationContext(), "llista_musiques");
            playlist.load();
        }
        items = playlist.getItems();
        // load list
        // NOM: 'nom_fitxer'              Nom curt del fitxer audio.
        // DURADA: '00:00'                Durada. Format mm:ss
        // NOM_ABSOLUT: 'nom_full_path'   Nom amb el nom absolut.
        tracks = new ArrayList<HashMap<String, Object>>();
        // Durations are read with a player of their own, so a track playing on the shared one goes
        // on when the list is rebuilt.
        probe = new MediaPlayer();
        // Entries whose file no longer exists are skipped, so positions in tracks can differ from
        // positions in the stored playlist.
        for (String fileName : items) {
            f = new File(fileName);
            if (f.exists()) {
                nom = f.getName();
                nomCurt = fileUtils.removeExtension(nom);
                item = new HashMap<String, Object>();
                item.put("NOM", nomCurt);
                item.put("NOM_ABSOLUT", fileName);
                duration = 0;
                // The probe is prepared only to read the duration, then reset so it is idle
                // again.
                try {
                    probe.setDataSource(fileName);
                    probe.prepare();
                    duration = probe.getDuration();
                    probe.reset();
                } catch (final Exception e) {
                    // A track the player cannot read keeps a duration of 0, and the probe is reset
                    // for the following tracks.
                    probe.reset();
                }
                // Milliseconds become mm:ss with minutes counting on past 60: 3725000 ms gives
                // "62:05".
                item.put("DURADA", String.format("%02d:%02d", duration / 60000, (duration / 1000) % 60));
                tracks.add(item);
            }
        }
        probe.release();
        adapter = new MusicAdapter(this, tracks);
        listView.setAdapter(adapter);
        // Enable context menu for list items
        registerForContextMenu(listView);
    }

    /**
     * Reprodueix una musica des dels oients de la llista.
     *
     * @param musiques Activitat.
     * @param pathNom Nom del fitxer d'audio a reproduir
     * @param nomDisplay Nom amb el que es mostra a la llista
     */
    static void startPlayback(final LlistaMusiques musiques, final String pathNom, final String nomDisplay)
    {
        musiques.playMusic(pathNom, nomDisplay);
    }

    /**
     * Reprodueix la musica.
     *
     * @param pathNom Nom del fitxer d'audio a reproduir
     * @param nomDisplay Nom amb el que es mostra a la llista
     */
    private void playMusic(final String pathNom, final String nomDisplay)
    {
        try {
            progressDialog = new ProgressTextDialog(LlistaMusiques.this);
            // The bannerReproduint string must take one %s argument, which is filled with the
            // display name.
            progressDialog.setMessage(String.format((String) getText(R.string.bannerReproduint), nomDisplay));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setButton(getText(android.R.string.cancel), new StopPlaybackOnClickListener(this));
            progressDialog.setOnCancelListener(new StopPlaybackOnCancelListener(this));
            progressDialog.show();
            // The labels can only be hidden after show(), once the dialog's views exist.
            progressDialog.hideProgressNumber();
            progressDialog.hideProgressPercent();
            // Any running progress task is cancelled first, so at most one task is referenced.
            if (null != playTask) {
                playTask.cancel(true);
                playTask = null;
            }
            playTask = new PlaybackProgressTask2(this);
            // setDataSource throws if the player is not idle.
            mediaPlayer.setDataSource(pathNom);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.prepare();
            playTask.execute();
            mediaPlayer.start();
        } catch (final Exception e) {
            e.printStackTrace();
            // A track the player cannot open or prepare leaves it idle again, closes the dialog as
            // its cancel button would, and is told to the user.
            mediaPlayer.reset();
            progressDialog.cancel();
            Toast.makeText(getApplicationContext(), R.string.errReproduccio, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        String path;
        String docId;
        String[] split;
        String type;
        Uri contentUri;
        Uri uri;
        Context context;
        path = null;
        contentUri = null;
        try {
            // Only request code 0 with a successful result is handled; the whole conversion is
            // inside one try block, so any failure in it leaves path null.
            if ((resultCode == RESULT_OK) && (requestCode == 0)) {
                context = getApplicationContext();
                uri = data.getData();
                // Document URIs exist only from API 19; older versions and non-document URIs fall
                // through to the scheme checks.
                if ((Build.VERSION.SDK_INT >= 19) && DocumentsContract.isDocumentUri(context, uri)) {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        docId = DocumentsContract.getDocumentId(uri);
                        split = docId.split(":");
                        // Only primary-volume ids of the form "primary:relative/path" are mapped;
                        // for other volumes path stays null.
                        if ("primary".equalsIgnoreCase(split[0])) {
                            path = Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        docId = DocumentsContract.getDocumentId(uri);
                        // The download document id is parsed as a number; a non-numeric id throws
                        // and the selection is not added.
                        contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        path = UriUtils.queryPath(context, contentUri, null, null);
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        docId = DocumentsContract.getDocumentId(uri);
                        split = docId.split(":");
                        type = split[0];
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        // Media ids look like "audio:123"; an unknown type leaves contentUri null
                        // when the query is made.
                        path = UriUtils.queryPath(context, contentUri, "_id=?", new String[]{
                                split[1]
                        });
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    path = UriUtils.queryPath(context, uri, null, null);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    path = uri.getPath();
                }
                // The path is added even when every branch left it null, and the store is saved
                // straight away.
                playlist.add(path);
                playlist.save();
                // Reloading rebuilds tracks; entries whose files are missing are not displayed.
                loadPlaylist();
            }
        } catch (final Exception e) {
            // do nothing
        }
        // A picked file whose path could not be found is not added, and the user is told so.
        if ((resultCode == RESULT_OK) && (requestCode == 0) && (null == path)) {
            Toast.makeText(getApplicationContext(), R.string.errAfegirMusica, Toast.LENGTH_SHORT).show();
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
        getMenuInflater().inflate(R.menu.context_llistamusiques, menu);
    }

    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final AdapterView.AdapterContextMenuInfo info;
        final Bundle extras;
        final int itemId;
        final boolean result;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The list position is stored so removeSelectedMusic can find the same track later.
        selectedIndex = info.position;
        itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.opcReproduir:
                selectedItem = (HashMap) tracks.get(selectedIndex);
                playMusic((String) selectedItem.get("NOM_ABSOLUT"), (String) selectedItem.get("NOM"));
                result = false;
                break;
            case R.id.opcEliminar:
                selectedItem = (HashMap) tracks.get(selectedIndex);
                extras = new Bundle();
                extras.putString("NOM_ABSOLUT", (String) selectedItem.get("NOM_ABSOLUT"));
                extras.putString("NOM_CURT", (String) selectedItem.get("NOM"));
                // The previous dialog is cancelled so onCreateDialog builds a new one that sets
                // the field.
                if (null != dialog) {
                    dialog.cancel();
                    dialog = null;
                }
                showDialog(0, extras);
                result = true;
                break;
            default:
                result = false;
        }
        // Clears the adapter field only; the ListView keeps its adapter.
        adapter = null;
        return result;
    }

    /**
     * Treu de la llista la musica seleccionada i desa la llista.
     *
     * @param musiques Activitat.
     * @return Cert si s'ha tret l'element.
     */
    static boolean removeSelectedMusic(final LlistaMusiques musiques)
    {
        final boolean removed;
        // Uses the position from the context menu; the list must not have been rebuilt in between.
        musiques.selectedItem = (HashMap) musiques.tracks.get(musiques.selectedIndex);
        // Only the stored playlist entry is removed; the audio file stays on disk, and the store
        // is saved only when an entry was removed.
        if (musiques.playlist.remove((String) musiques.selectedItem.get("NOM_ABSOLUT"))) {
            musiques.playlist.save();
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    /**
     * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args)
    {
        final AlertDialog.Builder builder;
        switch (id)
        {
            case 0:
                try {
                    builder = new AlertDialog.Builder(LlistaMusiques.this);
                    builder.setIcon(R.drawable.ic_dialog);
                    builder.setTitle(R.string.opcEliminar);
                    // The first message uses the file-delete wording; onPrepareDialog replaces it
                    // with the list-removal wording each time the dialog is shown.
                    builder.setMessage(String.format((String) getText(R.string.consultaEliminarFitxer), fileUtils.removeExtension((String) selectedItem.get("NOM"))));
                    builder.setPositiveButton(R.string.opcEliminar, new DeleteEntryConfirmListener(this));
                    builder.setNegativeButton(android.R.string.cancel, new NoOpDialogClickListener(this));
                    dialog = builder.create();
                } catch (final Exception e) {
                    // do nothing
                }
                break;
            default:
                // do nothing
        }
        // Unknown ids return the dialog field as it is, which may be null.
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
                // A reused dialog would otherwise show the first track's name.
                alertDialog.setMessage(String.format((String) getText(R.string.consultaEliminarElementLlista), fileUtils.removeExtension((String) selectedItem.get("NOM"))));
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
