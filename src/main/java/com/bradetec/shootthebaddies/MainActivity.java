/*
 * Runs a shooting-gallery game on one screen: a Handler tick (mRunnable calling actualizar)
 * alternately shows a random good or bad character at one of three positions and then hides it.
 * Meanwhile, taps on the play area spend bullets, leave hole marks and hit-test the shown
 * character against two ellipses. The tick and the touch handler share the flags pause, vacio,
 * malo, disparo and sitio, so a tap scores only between a show step and the following hide step.
 * Three misses end the round; the best score is kept as a single character in the private file
 * datos, and the sound choice in SharedPreferences. Several buttons, the back key and lifecycle
 * callbacks set or clear pause, which stops scoring and the tick's game step while the tick itself
 * keeps running.
 */
package com.bradetec.shootthebaddies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Listens to touches on its own play area and to every button click, dispatching clicks on the
 * view id in onClick.
 */
public class MainActivity extends Activity implements OnTouchListener,OnClickListener {

    /**
     * Holds one permanent hole mark per shot; restart empties it with removeAllViews.
     */
    RelativeLayout dibujar;

    TextView texto,score,puntos,Npuntos,inicio,tuto;

    Bitmap bala,pistol,sonido_on,sonido_off;/*imagenes que se usaran*/
    ImageView flecha;
    /**
     * personajes is filled in onCreate with the three character slots; balas holds the ten bullet
     * icons, which are hidden from the highest index down as shots are fired.
     */
    ImageView[] personajes,balas = new ImageView[10];/*los personajes que aparecerán malos o buenos*/
    /**
     * Bullets left, also used as the index of the next icon to hide: a shot first decrements it,
     * so the first shot from 10 hides balas[9].
     */
    byte nBalas=10;

    /**
     * Sound ids returned by SoundPool.load in onCreate and passed to play.
     */
    static int disparar,recargar,error,boton,win;
    static SoundPool sonidos;

    ImageButton pistola,sonido;

    boolean cambiar = true;

    /**
     * Scale from a 664 x 440 reference layout to the screen, taking the smaller ratio so
     * everything fits; a 1328 x 880 screen gives 2.
     */
    float rc;
    static DisplayMetrics display;
    int record,w;/*la puntuación más alta*/

    Handler mHandler;

    /**
     * vacio is true while a character is showing (set by the show step, cleared by the hide step),
     * and hits count only then. malo marks the shown character as bad; disparo records that it was
     * hit before it hides.
     */
    boolean malo,disparo,vacio = true,pause=true,sound=true;
    /**
     * sitio is the position, 0 to 2, of the current character; Nagujero is the next slot in the
     * ring of five hole views.
     */
    byte sitio = 0,Nagujero;

    final int[] malos = {R.mipmap.personaje_malo1,R.mipmap.personaje_malo2,R.mipmap.personaje_malo3,
            R.mipmap.personaje_malo4,R.mipmap.personaje_malo5,R.mipmap.personaje_malo6,
            R.mipmap.personaje_malo7,R.mipmap.personaje_malo8}; /*array con las imagenes de los personajes malos*/
    final int[] buenos = {R.mipmap.personaje_bueno1,R.mipmap.personaje_bueno2,R.mipmap.personaje_bueno3,
            R.mipmap.personaje_bueno4,R.mipmap.personaje_bueno5,R.mipmap.personaje_bueno6,
            R.mipmap.personaje_bueno7,R.mipmap.personaje_bueno8}; /*array con las imagenes de los personajes buenos*/
    /**
     * Hole mark images; each shot picks one at random.
     */
    final int[] agujeros = {R.mipmap.agujero1,R.mipmap.agujero2,R.mipmap.agujero3};
    ImageView[] agujero;

    LayoutParams[] param;

    int aciertos,fallos;

    LinearLayout menu,onPause;
    Button Pause,empezar;

    /**
     * Squared semi-axes, in reference units, of the two hit ellipses: 50 by 62 for the smaller one
     * and 85 by 126 for the larger. onCreate multiplies them by rc squared because they are
     * squared lengths.
     */
    int a2=2500,b2=3844,A2=7225,B2=15876;
    /**
     * Ellipse centres in reference units: one x per position, spaced 208 apart, which is the
     * reference width of a character, and two y values measured up from the bottom edge that
     * onCreate turns into screen y.
     */
    int[] P_Ox = {104,312,520}, P_Oy = {337,177};

    /**
     * Milliseconds between ticks; each unpaused tick lowers it by 100 while it is above 500, so
     * from 1100 it reaches 500 after six ticks and stays there.
     */
    int intervalo = 1100;

    /**
     * Uptime of the last interstitial attempt; after the first loss, another is tried only once
     * 120000 ms have passed.
     */
    private long ultimoAnuncio;
    private InterstitialAd interstitial;
    private AdView adView;

    /**
     * primero triggers the countdown tutorial on the first start only; cuenta is that countdown
     * and is never reset.
     */
    boolean primero=true,tutorial=false;
    byte cuenta=3;

    boolean primerAd=true;



    /**
     * Reschedules itself, so the tick interval follows the current value of intervalo. salir
     * removes it before finishing.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs even while paused; actualizar then does only the tutorial and loss checks.
            actualizar();
            mHandler.postDelayed(mRunnable, intervalo);

        }
    };

    /**
     * Builds the screen in code around the inflated layout, loads the saved record and sound
     * choice, and scales every coordinate by rc or rca. It then starts the tick one second later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// pantalla completa (sin titulo)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);

        // One request serves both the interstitial and the banner.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();

        interstitial.loadAd(adRequest);

        adView.loadAd(adRequest);

        try {
            // Reads one character whose code is the record, matching the single write(int) in
            // guardarDatos. A missing file leaves record at 0; an empty file makes read return -1.
            BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput("datos")));
            record = fin.read();
            fin.close();
        } catch (FileNotFoundException e) { /*imprimimos los errores si los hay*/
            Log.e("ERROR","No a sido posible acceder al archivo"+e.toString());
        }catch (IOException e) {
            Log.e("ERROR","No ha sido posible leer el archivo"+e.toString());
        }

        SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // Falls back to the field's current value, true, when no choice was saved.
        sound = settings.getBoolean("sonido",sound);

        setContentView(R.layout.main_activity);


        display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);

        onPause = findViewById(R.id.onPause);
        onPause.setVisibility(View.INVISIBLE);
        texto = findViewById(R.id.texto);
        texto.setBackgroundColor(Color.TRANSPARENT);
        texto.setTextColor(Color.MAGENTA);
        texto.setTextSize(30);
        texto.setTypeface(null, Typeface.BOLD);
        score = findViewById(R.id.score);
        score.setBackgroundColor(Color.TRANSPARENT);
        score.setTextColor(Color.WHITE);
        score.setTextSize(30);
        score.setTypeface(null,Typeface.BOLD);
        score.setText(getString(R.string.mejorPunt)+" "+record);
        menu = findViewById(R.id.menu);
        FrameLayout lienzo = findViewById(R.id.lienzo);
        inicio = new TextView(this);
        inicio.setTextSize(30);
        inicio.setGravity(Gravity.CENTER);
        inicio.setTypeface(null, Typeface.BOLD);
        // Both overlays share these centred params; they carry the tutorial countdown and its
        // text.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lienzo.addView(inicio,lp);
        tuto = new TextView(this);
        tuto.setTextSize(20);
        tuto.setGravity(Gravity.CENTER);
        lienzo.addView(tuto,lp);
        dibujar = findViewById(R.id.dibujar);
        // The whole canvas frame receives touches, so shots land anywhere on it, including over
        // the characters.
        lienzo.setOnTouchListener(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER|Gravity.BOTTOM;
        lienzo.addView(adView,layoutParams);
        personajes = new ImageView[3];
        personajes[0] = findViewById(R.id.imagen1);
        personajes[1] = findViewById(R.id.imagen2);
        personajes[2] = findViewById(R.id.imagen3);
        rc =Math.min(display.widthPixels/664f,display.heightPixels/440f);
        // The ammo panel and the arrow scale by height alone rather than by rc.
        float rca =display.heightPixels/450f;
        RelativeLayout dinamic = findViewById(R.id.dinamic);
        // Flips y to screen coordinates: with height 880 and rc 2, 337 becomes 880 - 674 = 206.
        for(int i=0;i<P_Oy.length;i++) P_Oy[i]=(int)(display.heightPixels-(P_Oy[i]*rc));
        for(int i=0;i<P_Ox.length;i++) P_Ox[i]=(int)(P_Ox[i]*rc);
        a2=(int)(a2*rc*rc);
        b2=(int)(b2*rc*rc);
        A2=(int)(A2*rc*rc);
        B2=(int)(B2*rc*rc);
        // One reusable params object per hole view in the agujero ring, each 32 reference units
        // square.
        param = new LayoutParams[5];
        for(int i=0;i<param.length;i++) param[i]=new LayoutParams((int)(32*rc),(int)(32*rc));

        int pw= (int) (208*rc);
        // Keeps the 208:400 aspect of the character art; rc 2 gives 416 by 800.
        int ph= pw*400/208;
        for (int i = 0; i < personajes.length; i++) {
            personajes[i].getLayoutParams().height = ph;
            personajes[i].getLayoutParams().width = pw;
            personajes[i].setVisibility(View.INVISIBLE);
        }
        // Up to five sounds can overlap, for example during rapid shots.
        sonidos = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        disparar = sonidos.load(this,R.raw.disparar,1);
        recargar = sonidos.load(this,R.raw.recargar,1);
        error = sonidos.load(this,R.raw.error,1);
        boton = sonidos.load(this,R.raw.boton,1);
        win = sonidos.load(this,R.raw.record,1);

        // Five hole views mark the latest shots over the characters; the tick hides them each
        // step, while the marks in dibujar stay.
        agujero = new ImageView[5];
        for(int i=0;i<agujero.length;i++) agujero[i] = new ImageView(this);
        flecha = new ImageView(this);
        flecha.setImageResource(R.mipmap.flecha);
        LayoutParams params = new LayoutParams((int)(128*rca),(int)(128*rca));
        params.topMargin = (int)(200*rca);
        params.leftMargin = (int)(display.widthPixels-198*rca);
        flecha.setLayoutParams(params);
        for(int i=0;i<agujero.length;i++) {
            dinamic.addView(agujero[i]);
        }
        dinamic.addView(flecha);



        LinearLayout panelBalas = findViewById(R.id.balas);

        int anchoBala = (int) (40 * rca);
        int altoBala = (int) (25 * rca);
        // Bullet icon drawn in code on a 40 x 25 reference canvas: a circle of radius 10 at x 30,
        // then a 30 x 20 rectangle drawn over its left half, leaving a rounded tip on the right.
        // With rca 2 the bitmap is 80 x 50.
        bala = Bitmap.createBitmap(anchoBala, altoBala, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvasArgb8888 = new Canvas(bala);
        paint.setARGB(255,184,115,51);
        canvasArgb8888.drawCircle(30*rca,10*rca,10*rca,paint);
        paint.setARGB(255,255,201,14);
        canvasArgb8888.drawRect(0*rca, 0*rca, 30*rca, 20*rca, paint);
        for (int i = 0; i < balas.length; i++) {
            balas[i] = new ImageView(this);
            balas[i].setImageBitmap(bala);
            panelBalas.addView(balas[i]);
            balas[i].getLayoutParams().width = anchoBala;
            balas[i].getLayoutParams().height = altoBala;
        }

        // Reload button, added after the ten bullets and kept hidden until the last shot.
        pistola = new ImageButton(this);
        panelBalas.addView(pistola);

        Bitmap pistolaOriginal = BitmapFactory.decodeResource(getResources(),R.mipmap.pistola);
        int ladoPistola = (int) (64 * rca);
        pistol = Bitmap.createScaledBitmap(pistolaOriginal,ladoPistola,ladoPistola,true);
        // The unscaled decode is not needed once the scaled copy exists.
        pistolaOriginal.recycle();
        pistola.setImageBitmap(pistol);
        pistola.getLayoutParams().width = ladoPistola;
        pistola.getLayoutParams().height = ladoPistola;
        pistola.setVisibility(View.INVISIBLE);
        pistola.setOnClickListener(this);
        // Gives the button an id so onClick can match it and skip the generic click sound for it.
        pistola.setId(R.id.pistola);
        pistola.setBackgroundColor(Color.TRANSPARENT);
        flecha.setVisibility(View.INVISIBLE);

        Bitmap son_on = BitmapFactory.decodeResource(getResources(),R.mipmap.sonido_on);
        int ladoSonido = (int) (32 * rc);
        sonido_on = Bitmap.createScaledBitmap(son_on,ladoSonido,ladoSonido,true);
        son_on.recycle();
        sonido = findViewById(R.id.sonido);
        Bitmap son_off = BitmapFactory.decodeResource(getResources(),R.mipmap.sonido_off);
        sonido_off = Bitmap.createScaledBitmap(son_off,ladoSonido,ladoSonido,true);
        son_off.recycle();
        // The icon reflects the loaded sound preference.
        if(sound) sonido.setImageBitmap(sonido_on);
        else sonido.setImageBitmap(sonido_off);
        sonido.getLayoutParams().width = (int) (48 * rc);
        sonido.getLayoutParams().height = (int) (48 * rc);
        sonido.setBackgroundColor(Color.TRANSPARENT);
        sonido.setOnClickListener(this);



        // The hit and miss counters follow the pistol in the ammo panel.
        puntos = new TextView(this);
        panelBalas.addView(puntos);
        puntos.setBackgroundColor(Color.TRANSPARENT);
        puntos.setText(""+aciertos);
        puntos.setTextColor(Color.GREEN);
        puntos.setTextSize(40);
        puntos.setTypeface(null, Typeface.BOLD);
        puntos.setGravity(Gravity.RIGHT);

        Npuntos = new TextView(this);
        panelBalas.addView(Npuntos);
        Npuntos.setBackgroundColor(Color.TRANSPARENT);
        Npuntos.setText(""+fallos+"/3");
        Npuntos.setTextColor(Color.RED);
        Npuntos.setTextSize(40);
        Npuntos.setTypeface(null, Typeface.BOLD);
        Npuntos.setGravity(Gravity.RIGHT);

        // Requests a fresh interstitial after each one closes, so displayInterstitial can find a
        // loaded ad next time.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Cargamos un nuevo anuncio
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();
                interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
            }
        });

        // Starts the 120 s ad spacing from launch, though the first loss ignores it through
        // primerAd.
        ultimoAnuncio = SystemClock.uptimeMillis();

        mHandler = new Handler();
        // First tick after one second; from then on, mRunnable reschedules itself.
        mHandler.postDelayed(mRunnable, 1000);
        // The pause panel takes half the screen width.
        onPause.getLayoutParams().width=display.widthPixels/2;
        findViewById(R.id.salir).setOnClickListener(this);
        findViewById(R.id.continuar).setOnClickListener(this);
        findViewById(R.id.reintentar).setOnClickListener(this);
        findViewById(R.id.salir2).setOnClickListener(this);
        Pause = findViewById(R.id.pause);
        Pause.setOnClickListener(this);
        Pause.setVisibility(View.INVISIBLE);
        empezar = findViewById(R.id.empezar);
        empezar.setOnClickListener(this);
        findViewById(R.id.votar).setOnClickListener(this);

        w=display.widthPixels;

    }

    /**
     * Back plays the click sound, then closes a running tutorial, asks to quit from the main menu,
     * or otherwise toggles pause, so a second press resumes play.
     */
    @Override
    public void onBackPressed() {
        if(sound) sonidos.play(boton,1,1,1,0,1);
        if(tutorial) cerrarTutorial();
        else if(menu.getVisibility()==View.VISIBLE) salir();
        else pausar();
    }

    /**
     * Fires one shot per ACTION_DOWN while not paused; returning true for every event keeps the
     * frame receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(!pause) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (nBalas != 0) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Decrement before indexing: with 10 left the shot hides balas[9], and at 1 it
                    // hides balas[0].
                    nBalas--;
                    balas[nBalas].setVisibility(View.INVISIBLE);
                    
                    ImageView impacto = new ImageView(this);
                    byte i = (byte) (Math.random() * agujeros.length);
                    impacto.setImageResource(agujeros[i]);
                    // Permanent mark centred on the touch, offset by half its 32-unit size; these
                    // add up until restart clears dibujar.
                    LayoutParams params = new LayoutParams((int) (32 * rc), (int) (32 * rc));
                    params.topMargin = (int) (y - 16 * rc);
                    params.leftMargin = (int) (x - 16 * rc);
                    dibujar.addView(impacto, params);
                    // Also shows the same image in the next ring slot, wrapping from 4 to 0; the
                    // tick hides these views and resets the slot to 0 when the character goes.
                    agujero[Nagujero].setImageResource(agujeros[i]);
                    param[Nagujero].topMargin = (int) (y - 16 * rc);
                    param[Nagujero].leftMargin = (int) (x - 16 * rc);
                    agujero[Nagujero].setLayoutParams(param[Nagujero]);
                    agujero[Nagujero].setVisibility(View.VISIBLE);
                    Nagujero++;
                    if(Nagujero>=agujero.length) Nagujero=0;
                    
                    if(sound) {
                        // Stereo pan from the touch x. izquierda is the left volume: 1 at the left
                        // edge, 0 at the right edge, and 0.5 on each side at the centre.
                        float izquierda = -(2 * (((float) x) / display.widthPixels) - 1) * 0.5f + 0.5f;
                        sonidos.play(disparar, izquierda, 1 - izquierda, 1, 0, 1);
                    }
                    // Last bullet spent: the reload button appears.
                    if (nBalas == 0) pistola.setVisibility(View.VISIBLE);

                    // Hit test using the ellipse rule dx²/a² + dy²/b² <= 1 against two ellipses at
                    // the current position, and only while a character shows. With rc 1 and height
                    // 440 the centres are at y 103 and 263; a tap at (104, 150) for sitio 0 gives
                    // 47²/3844, about 0.57, which is a hit. Each shot inside counts, so several
                    // shots at one character score several times.
                    if (vacio && ((Math.pow(x - P_Ox[sitio], 2) / a2) + Math.pow(y - P_Oy[0], 2) / b2 <= 1
                            || (Math.pow(x - P_Ox[sitio], 2) / A2) + Math.pow(y - P_Oy[1], 2) / B2 <= 1))  {
                        // A bad character hit raises aciertos and sets disparo, so the hide step
                        // does not count it as let through; hitting a good one is a miss.
                        if (malo) {
                            aciertos++;
                            disparo = true;
                        } else {
                            if(sound) sonidos.play(error, 1, 1, 1, 0, 1);
                            fallos++;
                        }
                        puntos.setText("" + aciertos);
                        Npuntos.setText(fallos+"/3");
                    }
                }else if(nBalas==0){
                    pistola.setBackgroundColor(Color.RED);
                    flecha.setVisibility(View.VISIBLE);
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Reload and the sound toggle play their own sounds, so the generic click is skipped for
        // them.
        if(sound && v.getId()!=R.id.pistola && v.getId()!=R.id.sonido) sonidos.play(boton,1,1,1,0,1);
        switch (v.getId()){
            // Start resets the round and swaps the menu for the pause button. On the first start
            // only, it runs the countdown tutorial, which sets intervalo and pause again.
            case R.id.empezar:
                restart();
                menu.setVisibility(View.INVISIBLE);
                Pause.setVisibility(View.VISIBLE);
                sonido.setVisibility(View.INVISIBLE);
                adView.setVisibility(View.INVISIBLE);
                intervalo= 1100;
                if(primero) {
                    tutorial();
                    primero = false;
                }
                break;
            case R.id.pause:
                pausar();
                break;
            // Quit from the pause menu ends the round like a loss: a new best is saved before
            // record is updated, so the score line shows it next to the previous best.
            case R.id.salir:
                pause = true;
                texto.setText("");
                if(aciertos>record){
                    guardarDatos();
                    score.setTextColor(Color.GREEN);
                    if(sound) sonidos.play(win,1,1,1,0,1);
                }else score.setTextColor(Color.WHITE);
                score.setText(getString(R.string.punt) + " " + aciertos + " " + getString(R.string.mejor) +" "+record);

                if (aciertos > record) record = aciertos;

                Pause.setVisibility(View.INVISIBLE);
                menu.setVisibility(View.VISIBLE);
                sonido.setVisibility(View.VISIBLE);
                onPause.setVisibility(View.INVISIBLE);
                empezar.setText(getString(R.string.jugar2));
                break;
            case R.id.salir2:
                salir();
                break;
            // Retry resets the round from the pause menu; restart also hides the pause panel and
            // unpauses.
            case R.id.reintentar:
                restart();
                sonido.setVisibility(View.INVISIBLE);
                adView.setVisibility(View.INVISIBLE);
                intervalo=1100;
                break;
            case R.id.continuar:
                onPause.setVisibility(View.INVISIBLE);
                sonido.setVisibility(View.INVISIBLE);
                adView.setVisibility(View.INVISIBLE);
                pause = false;
                break;
            // Turning sound off plays nothing; turning it on plays the click to confirm. The
            // choice is saved only in the quit dialog.
            case R.id.sonido:
                if(sound){
                    sonido.setImageBitmap(sonido_off);
                    sound=false;
                }else{
                    sonidos.play(boton,1,1,1,0,1);
                    sonido.setImageBitmap(sonido_on);
                    sound=true;
                }
                break;
            // Reload refills all ten bullets and clears the empty-gun hints.
            case R.id.pistola:
                if(sound) sonidos.play(recargar,1,1,1,0,1);
                nBalas=10;
                for(int i=0;i<balas.length;i++) balas[i].setVisibility(View.VISIBLE);
                pistola.setVisibility(View.INVISIBLE);
                pistola.setBackgroundColor(Color.TRANSPARENT);
                flecha.setVisibility(View.INVISIBLE);
                break;
            // Opens the store app page, falling back to the web page when no app handles the
            // market scheme.
            case R.id.votar:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setData(Uri.parse("market://details?id=com.bradetec.shootthebaddies"));
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bradetec.shootthebaddies"));
                    startActivity(intent);
                }
                break;
        }
    }
    
    /**
     * Resets a round and unpauses; callers set intervalo themselves.
     */
    private void restart(){
        personajes[sitio].setVisibility(View.INVISIBLE);
        for(int i=0;i<agujero.length;i++) agujero[i].setVisibility(View.INVISIBLE);
        aciertos=0;
        puntos.setText(""+aciertos);
        fallos=0;
        Npuntos.setText(""+fallos+"/3");
        dibujar.removeAllViews();
        // Only indices from nBalas up are hidden, because shots hide from the top down; with 4
        // left this shows 4 to 9.
        for(int i=nBalas;i<balas.length;i++) balas[i].setVisibility(View.VISIBLE);
        nBalas=10;
        pistola.setVisibility(View.INVISIBLE);
        pistola.setBackgroundColor(Color.TRANSPARENT);
        flecha.setVisibility(View.INVISIBLE);
        // vacio true makes the next tick a hide step, and malo false keeps that step from counting
        // a miss, so a new character appears on the tick after.
        vacio = true;
        onPause.setVisibility(View.INVISIBLE);
        pause=false;
        malo = false;
    }
    
    /**
     * Writes aciertos as one character code, read back by the single read in onCreate. Callers
     * write only when aciertos beats record.
     */
    private void guardarDatos(){
        try {
            OutputStreamWriter fout = new OutputStreamWriter(openFileOutput("datos", Context.MODE_PRIVATE));
            fout.write(aciertos);
            fout.flush();
            fout.close();
        }catch(FileNotFoundException e){
                Log.e("ERROR","No ha sido posible crear el archivo"+e.toString());
        }catch (IOException e) {
                Log.e("ERROR","No ha sido posible escribir en el archivo"+e.toString());
        }
    }

    /**
     * Toggles between playing and the pause panel, with the sound button and banner shown while
     * paused.
     */
    private void pausar(){
        if(!pause){
            onPause.setVisibility(View.VISIBLE);
            sonido.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
            pause = true;
        }else{
            onPause.setVisibility(View.INVISIBLE);
            sonido.setVisibility(View.INVISIBLE);
            adView.setVisibility(View.INVISIBLE);
            pause = false;
        }
    }

    /**
     * Asks before quitting. On yes, it saves the sound choice, frees the sound pool and bitmaps,
     * and removes the tick before finish, so no tick runs after them.
     */
    private void salir() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.salir2))
                .setMessage(getString(R.string.Psalir))
                .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(sound) sonidos.play(boton,1,1,1,0,1);
                        SharedPreferences settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putBoolean("sonido",sound);

                        // commit writes synchronously before the activity finishes.
                        editor.commit();
                        sonidos.release();

                        sonido_on.recycle();
                        sonido_off.recycle();
                        bala.recycle();
                        pistol.recycle();
                        mHandler.removeCallbacks(mRunnable);
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(sound) sonidos.play(boton,1,1,1,0,1);
                    }
                })
                .show();
    }

    /**
     * One tick: advances the tutorial countdown, ends the round after three misses, and otherwise
     * alternates a hide step and a show step.
     */
    private void actualizar(){
        // Countdown from tutorial(): ticks show 3, 2, 1, then the ready text, and the next tick
        // closes the tutorial, about five ticks at 1000 ms.
        if(tutorial) {
            if (cuenta > 0) {
                inicio.setText("" + cuenta);
                tuto.setText("\n\n\n" + getString(R.string.tutorial));
                cuenta--;
            } else if (cuenta == 0) {
                inicio.setText(getString(R.string.ya));
                cuenta--;
            } else cerrarTutorial();
        }
        // Round over. Resetting fallos to 0 and setting pause keep this branch from running again
        // on the next tick.
        if(fallos>=3) {
            // The first loss always tries an interstitial, later ones only after 120 s; the time
            // is reset even when no ad had loaded and none showed.
            if(primerAd || SystemClock.uptimeMillis()-ultimoAnuncio>120000){
                displayInterstitial();
                primerAd=false;
                ultimoAnuncio = SystemClock.uptimeMillis();
            }
            pause = true;
            texto.setText(getString(R.string.perder));
            if(aciertos>record){
                guardarDatos();
                score.setTextColor(Color.GREEN);
                if(sound) sonidos.play(win,1,1,1,0,1);
            }else score.setTextColor(Color.WHITE);
            score.setText(getString(R.string.punt) + " " + aciertos + " " + getString(R.string.mejor) +" "+record);
            if (aciertos > record) record = aciertos;
            Pause.setVisibility(View.INVISIBLE);
            sonido.setVisibility(View.VISIBLE);
            adView.setVisibility(View.VISIBLE);
            menu.setVisibility(View.VISIBLE);
            empezar.setText(getString(R.string.jugar2));
            fallos = 0;
            // This 1000 is replaced by 1100 when the player starts or retries.
            intervalo=1000;
        }
        if (!pause) {
            // Runs only while playing, and both steps begin by clearing the hole ring.
            for (int i=0; i<agujero.length;i++) agujero[i].setVisibility(View.INVISIBLE);
            // Hide step: a bad character that leaves without being hit counts as a miss.
            if (vacio) {
                personajes[sitio].setVisibility(View.INVISIBLE);
                Nagujero=0;
                vacio = false;
                if (malo && !disparo) {
                    if(sound) sonidos.play(error, 1, 1, 1, 0, 1);
                    fallos++;
                    Npuntos.setText(fallos+"/3");
                }
                disparo = false;
            }else {
                // Show step: random position, and a bad character with probability about 0.6,
                // otherwise a good one, each with a random image.
                sitio = (byte) (Math.random() * personajes.length);
                if (Math.random() <= 0.6) {
                    malo = true;
                    personajes[sitio].setImageResource(malos[(int)(Math.random() * malos.length)]);
                } else {
                    malo = false;
                    personajes[sitio].setImageResource(buenos[(int)(Math.random() * buenos.length)]);
                }
                personajes[sitio].setVisibility(View.VISIBLE);
                vacio = true;
            }
            // Speeds up by 100 ms per unpaused tick, down to 500.
            if(intervalo>500) intervalo=intervalo-100;
        }
    }

    /**
     * Starts the countdown: pause blocks shots and the game step while cuenta runs down, one
     * number per 1000 ms tick.
     */
    private void tutorial(){
        intervalo = 1000;
        tutorial=true;
        pause=true;
        Pause.setVisibility(View.INVISIBLE);
        inicio.setText("" + cuenta);
        tuto.setText("\n\n\n"+getString(R.string.tutorial));
    }

    /**
     * Unpauses at the normal start speed; the overlays stay hidden from then on, since nothing
     * shows them again.
     */
    private void cerrarTutorial(){
        tutorial=false;
        pause=false;
        intervalo= 1100;
        inicio.setVisibility(View.INVISIBLE);
        tuto.setVisibility(View.INVISIBLE);
        Pause.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the interstitial only if one has loaded; otherwise nothing happens.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Leaving the screen pauses the game and, unless the main menu is showing, shows the pause
     * menu, so play never continues unseen. A running tutorial is closed first so it does not
     * unpause later.
     */
    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
        if(tutorial) cerrarTutorial();
        pause = true;
        if(menu.getVisibility()!=View.VISIBLE) onPause.setVisibility(View.VISIBLE);
        sonido.setVisibility(View.VISIBLE);
    }

    /**
     * Repeats the pause steps of onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(tutorial) cerrarTutorial();
        pause = true;
        if(menu.getVisibility()!=View.VISIBLE) onPause.setVisibility(View.VISIBLE);
        sonido.setVisibility(View.VISIBLE);
    }

    /**
     * Resumes only the banner; the game stays paused until the player presses continue.
     */
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /**
     * Stops the tick and frees the sound pool with the activity; the remaining steps match
     * onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adView.destroy();
        mHandler.removeCallbacks(mRunnable);
        sonidos.release();
        if(tutorial) cerrarTutorial();
        pause = true;
        onPause.setVisibility(View.VISIBLE);
        sonido.setVisibility(View.VISIBLE);
    }
}
