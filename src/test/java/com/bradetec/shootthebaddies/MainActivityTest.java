/*
 * Drives MainActivity under Robolectric and moves the main looper's clock by hand, so game ticks,
 * countdowns and ad timers fire at chosen moments. Each test gets a freshly set-up activity from
 * launch and then works through helpers: tick runs the clock until vacio flips, play skips the
 * tutorial and reaches a shown character, and lose forces three misses with a given score. Tests
 * read the activity's fields and views directly. Sounds are checked through the shadow SoundPool,
 * saved bests by launching a second activity, and ads by counting interstitial closes through a
 * listener set by reflection.
 */
package com.bradetec.shootthebaddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The 664x440 reference screen, so rc = 1 and the code's coordinates are screen pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w664dp-h440dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so lifecycle tests can pause, stop, restart and resume this same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity a;
    /**
     * Incremented by the listener that countInterstitials installs; JUnit makes a new test
     * instance per method, so it starts at 0 in each test.
     */
    int adsShown;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the menu is showing when
        // each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    void idle(long ms) {
        // Advances the paused main looper's clock and runs every task due within that span;
        // idle(0) runs only work that is already due, such as what a dialog button posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    void touch(float x, float y) {
        // One ACTION_DOWN is all these tests send for a shot; no ACTION_UP follows.
        a.findViewById(R.id.lienzo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    String text(android.widget.TextView v) {
        return v.getText().toString();
    }

    ShadowSoundPool sounds() {
        // sonidos is static, so it is reached through the class rather than the instance.
        return shadowOf(MainActivity.sonidos);
    }

    /** Runs the clock to the next running tick, the moment the character slot flips. */
    void tick() {
        // Snapshotting vacio lets the loop stop at the first flip in either direction.
        boolean showing = a.vacio;
        // Steps 1 ms at a time so the clock stops exactly on the tick; the 1100 ms cap is above
        // the 900 ms starting interval, and the helper returns quietly if nothing flips within it.
        for (int ms = 0; ms < 1100 && a.vacio == showing; ms++) idle(1);
    }

    /** Starts a game without the tutorial and ticks until a character shows (a hide tick, then a show tick). */
    void play() {
        // Cleared before the start click; on a first start the 3, 2, ¡Ya! countdown runs instead,
        // as firstGameRunsTutorialCountdownOnce shows.
        a.primero = false;
        click(R.id.empezar);
        tick();
        tick();
    }

    /** Loses the running round with this score. */
    void lose(int aciertos) {
        // With fallos at 3, idling 1100 ms passes at least one full interval, since intervals here
        // run 900 ms or less, so the next tick sees a lost round.
        a.aciertos = aciertos;
        a.fallos = 3;
        idle(1100);
    }

    String bestOnNextLaunch() {
        // The second activity reads the stored best when it launches, so its score text shows what
        // the first activity saved.
        return text(Robolectric.buildActivity(MainActivity.class).setup().get().score);
    }

    void countInterstitials() throws Exception {
        // The field is private, so reflection is needed to reach the ad object.
        Field field = MainActivity.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(a);
        // setAdListener stores a single listener, so this one replaces whatever listener the
        // activity had set.
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adsShown++;
                // Reloading at once sets loaded back to true, so a later game over finds the ad
                // ready again.
                ad.loadAd(null);
            }
        });
    }

    @Test
    public void launchShowsMenuFullScreen() {
        // Flags holds other bits too, so only the FLAG_FULLSCREEN bit is masked out and tested.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, a.menu.getVisibility());
        assertEquals(View.INVISIBLE, a.onPause.getVisibility());
        assertEquals("Mejor puntuación: 0", text(a.score));
        // assertSame demands the very Bitmap object held in sonido_on, not an equal-looking copy.
        assertSame(a.sonido_on, ((BitmapDrawable) a.sonido.getDrawable()).getBitmap());
        for (ImageView bala : a.balas) assertEquals(View.VISIBLE, bala.getVisibility());
        assertEquals("0", text(a.puntos));
        assertEquals("0/3", text(a.Npuntos));
    }

    @Test
    public void firstGameRunsTutorialCountdownOnce() {
        click(R.id.empezar);
        assertEquals(View.INVISIBLE, a.menu.getVisibility());
        // "3" shows at once, "2" after 2000 ms, "¡Ya!" after 2000 more, and play begins 1000 ms
        // after that.
        assertEquals("3", text(a.inicio));
        idle(2000);
        assertEquals("2", text(a.inicio));
        idle(2000);
        assertEquals("¡Ya!", text(a.inicio));
        idle(1000);
        assertFalse(a.tutorial);
        assertFalse(a.pause);
        assertEquals(View.VISIBLE, a.Pause.getVisibility());

        // Leaving through pause and starting again does not repeat the countdown: play starts
        // right away with the pause button shown.
        click(R.id.pause);
        click(R.id.salir);
        click(R.id.empezar);
        assertFalse(a.tutorial);
        assertEquals(View.VISIBLE, a.Pause.getVisibility());
    }

    @Test
    public void ticksShowACharacterThenHideItAndCountAnUnshotBaddie() {
        play();
        assertEquals(View.VISIBLE, a.personajes[a.sitio].getVisibility());
        // A character marked as a baddie that hides unshot costs one miss and plays the error
        // sound.
        a.malo = true;
        tick();
        assertEquals(View.INVISIBLE, a.personajes[a.sitio].getVisibility());
        assertEquals("1/3", text(a.Npuntos));
        assertTrue(sounds().wasResourcePlayed(R.raw.error));

        // The next tick shows a new character; hitting it on the P_Oy[1] ellipse as a baddie means
        // its hide tick adds no miss, so fallos stays at 1.
        tick();
        a.malo = true;
        touch(a.P_Ox[a.sitio], a.P_Oy[1]);
        tick();
        assertEquals(1, a.fallos);
    }

    @Test
    public void tickIntervalFallsBy100To500() {
        play();
        assertEquals(900, a.intervalo);
        // The next flip lands exactly intervalo ms after the show tick: vacio is unchanged at 899
        // ms and flipped at 900.
        idle(a.intervalo - 1);
        assertTrue(a.vacio);
        idle(1);
        assertFalse(a.vacio);
        for (int i = 0; i < 6; i++) {
            // Clearing malo before each tick keeps unshot characters from costing misses; after
            // six ticks the interval reads 500.
            a.malo = false;
            tick();
        }
        assertEquals(500, a.intervalo);
    }

    @Test
    public void shotLeavesHoleAndMarkerAndPansTheSound() {
        play();
        // A shot spends the last-index bullet first: 10 becomes 9 and balas[9] hides.
        touch(200, 20);
        assertEquals(9, a.nBalas);
        assertEquals(View.INVISIBLE, a.balas[9].getVisibility());
        assertEquals(1, a.dibujar.getChildCount());
        RelativeLayout.LayoutParams marker = (RelativeLayout.LayoutParams) a.agujero[0].getLayoutParams();
        // The marker is offset 16 pixels up and left of the touch point: 20 − 16 = 4 and 200 − 16
        // = 184.
        assertEquals(20 - 16, marker.topMargin);
        assertEquals(200 - 16, marker.leftMargin);
        // The hole added to dibujar has its own LayoutParams object, not the marker's.
        assertNotSame(a.dibujar.getChildAt(0).getLayoutParams(), marker);
        assertEquals(View.VISIBLE, a.agujero[0].getVisibility());
        ShadowSoundPool.Playback shot = sounds().getResourcePlaybacks(R.raw.disparar).get(0);
        // x = 200 lies left of the middle of the 664-pixel-wide screen, so the shot sound pans
        // left.
        assertTrue(shot.leftVolume > shot.rightVolume);

        // The next tick hides the marker, but the hole stays in dibujar.
        tick();
        assertEquals(View.INVISIBLE, a.agujero[0].getVisibility());
        assertEquals(1, a.dibujar.getChildCount());
    }

    @Test
    public void hitsCountOnlyInsideTheShowingCharactersEllipses() {
        play();
        int x = a.P_Ox[a.sitio];
        a.malo = true;
        // Shots on the two ellipse centres at the slot's x both hit. Shots 51 pixels right of the
        // P_Oy[0] centre and 86 pixels right of the P_Oy[1] centre fall outside, leaving 2 hits.
        touch(x, a.P_Oy[0]);
        touch(x, a.P_Oy[1]);
        touch(x + 51, a.P_Oy[0]);
        touch(x + 86, a.P_Oy[1]);
        assertEquals(2, a.aciertos);
        assertEquals("2", text(a.puntos));

        // Shooting a character that is not a baddie counts a miss instead of a hit.
        a.malo = false;
        touch(x, a.P_Oy[1]);
        assertEquals(1, a.fallos);
        assertEquals("1/3", text(a.Npuntos));

        // After the hide tick, a shot at the empty slot counts as neither a hit nor a miss.
        tick();
        touch(x, a.P_Oy[1]);
        assertEquals(2, a.aciertos);
        assertEquals(1, a.fallos);

        click(R.id.pause);
        // Six shots so far left 4 bullets; a touch while paused spends none.
        touch(x, a.P_Oy[1]);
        assertEquals(4, a.nBalas);
    }

    @Test
    public void emptyClipShowsPistolAndArrowAndReloadRefills() {
        play();
        // Ten shots empty the clip and show the pistol; only an 11th touch on the empty clip turns
        // it red and shows the arrow.
        for (int i = 0; i < 10; i++) touch(200, 20);
        assertEquals(View.VISIBLE, a.pistola.getVisibility());
        assertEquals(View.INVISIBLE, a.flecha.getVisibility());
        touch(200, 20);
        assertEquals(0, a.nBalas);
        assertEquals(Color.RED, ((ColorDrawable) a.pistola.getBackground()).getColor());
        assertEquals(View.VISIBLE, a.flecha.getVisibility());

        // Clicking the pistol reloads all 10 bullets and hides both the prompt and the arrow.
        a.pistola.performClick();
        assertEquals(10, a.nBalas);
        for (ImageView bala : a.balas) assertEquals(View.VISIBLE, bala.getVisibility());
        assertEquals(View.INVISIBLE, a.pistola.getVisibility());
        assertEquals(View.INVISIBLE, a.flecha.getVisibility());
    }

    @Test
    public void gameOverSavesABeatenBestAndShowsTheInterstitial() throws Exception {
        countInterstitials();
        play();
        // A score of 5 beats the stored best of 0: the text turns green, the record sound plays,
        // one interstitial shows, and 5 is saved.
        lose(5);
        assertEquals("¡Has perdido!", text(a.texto));
        assertEquals("Puntuación: 5 Mejor: 0", text(a.score));
        assertEquals(Color.GREEN, a.score.getCurrentTextColor());
        assertTrue(sounds().wasResourcePlayed(R.raw.record));
        assertEquals(View.VISIBLE, a.menu.getVisibility());
        assertEquals("Jugar otra vez", text(a.empezar));
        assertEquals(1, adsShown);
        assertEquals("Mejor puntuación: 5", bestOnNextLaunch());
    }

    @Test
    public void aBestNotBeatenStaysAndTheInterstitialWaitsTwoMinutes() throws Exception {
        countInterstitials();
        play();
        lose(5);
        click(R.id.empezar);
        // A score of 3 does not beat 5: the text stays white, the best stays 5, and no second ad
        // shows this soon.
        lose(3);
        assertEquals("Puntuación: 3 Mejor: 5", text(a.score));
        assertEquals(Color.WHITE, a.score.getCurrentTextColor());
        assertEquals(1, adsShown);
        assertEquals("Mejor puntuación: 5", bestOnNextLaunch());

        // After 120 000 ms the interstitial may show again, even after a round lost with 0 points.
        idle(120_000);
        click(R.id.empezar);
        lose(0);
        assertEquals(2, adsShown);
    }

    @Test
    public void pauseMenuContinuesRetriesAndLeavesToTheMenu() {
        play();
        click(R.id.pause);
        assertEquals(View.VISIBLE, a.onPause.getVisibility());
        assertTrue(a.pause);
        click(R.id.continuar);
        assertEquals(View.INVISIBLE, a.onPause.getVisibility());
        assertFalse(a.pause);

        // In play, back opens the pause menu and a second back resumes.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.onPause.getVisibility());
        a.onBackPressed();
        assertFalse(a.pause);

        touch(200, 20);
        a.aciertos = 2;
        a.fallos = 1;
        click(R.id.pause);
        // Retry resets the score, misses, bullets and drawn holes and unpauses, even with a shot
        // and a miss already counted.
        click(R.id.reintentar);
        assertEquals("0", text(a.puntos));
        assertEquals("0/3", text(a.Npuntos));
        assertEquals(10, a.nBalas);
        assertEquals(0, a.dibujar.getChildCount());
        assertFalse(a.pause);

        a.aciertos = 4;
        click(R.id.pause);
        // Leaving through salir mid-round ends the game: a score of 4 beats 0, turns green and is
        // saved.
        click(R.id.salir);
        assertEquals(View.VISIBLE, a.menu.getVisibility());
        assertEquals(View.INVISIBLE, a.Pause.getVisibility());
        assertEquals("Puntuación: 4 Mejor: 0", text(a.score));
        assertEquals(Color.GREEN, a.score.getCurrentTextColor());
        assertEquals("Jugar otra vez", text(a.empezar));
        assertEquals("Mejor puntuación: 4", bestOnNextLaunch());
    }

    @Test
    public void soundToggleSwitchesIconAndSilencesShots() {
        // Sound turned off before play silences shots, and the setting is not stored in
        // preferences at this point.
        click(R.id.sonido);
        assertSame(a.sonido_off, ((BitmapDrawable) a.sonido.getDrawable()).getBitmap());
        play();
        touch(200, 20);
        assertTrue(sounds().getResourcePlaybacks(R.raw.disparar).isEmpty());
        assertFalse(a.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).contains("sonido"));

        // Turning sound back on plays the button sound.
        click(R.id.sonido);
        assertSame(a.sonido_on, ((BitmapDrawable) a.sonido.getDrawable()).getBitmap());
        assertTrue(sounds().wasResourcePlayed(R.raw.boton));
    }

    @Test
    public void exitAsksFirstThenSavesTheSoundSettingAndFinishes() {
        // Back on the menu asks for confirmation; the negative button keeps the activity running.
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Seguro que quieres salir?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle(0) runs the work the dialog click posted before the check.
        idle(0);
        assertFalse(a.isFinishing());

        click(R.id.sonido);
        click(R.id.salir2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        // On confirmed exit the pistol bitmap is recycled.
        assertTrue(a.pistol.isRecycled());
        // A new launch shows the sound-off icon, so confirming exit stored the setting.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(next.sonido_off, ((BitmapDrawable) next.sonido.getDrawable()).getBitmap());
    }

    @Test
    public void rateOpensTheMarketOrElseTheWebStore() {
        // By default the started intent is not checked, so the market URI is what gets launched.
        click(R.id.votar);
        assertEquals("market://details?id=com.bradetec.shootthebaddies",
                shadowOf(a).getNextStartedActivity().getDataString());

        // With checkActivities on, an intent with no resolver fails; only the web URL is
        // registered, so the activity falls back to it.
        shadowOf(a.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.bradetec.shootthebaddies"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        click(R.id.votar);
        assertEquals(web.getDataString(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void leavingTheScreenPausesPlayAndClosesTheTutorial() {
        // Pausing and stopping from the menu does not open the pause menu.
        controller.pause().stop();
        assertEquals(View.INVISIBLE, a.onPause.getVisibility());
        controller.restart().resume();
        click(R.id.empezar);
        // Pausing during the tutorial ends it and opens the pause menu.
        controller.pause();
        assertFalse(a.tutorial);
        assertTrue(a.pause);
        assertEquals(View.VISIBLE, a.onPause.getVisibility());

        controller.resume();
        click(R.id.continuar);
        // Pausing in mid-play after continuing pauses the game again.
        controller.pause().stop();
        assertTrue(a.pause);
        assertEquals(View.VISIBLE, a.onPause.getVisibility());
    }

    @Test
    public void backClosesTheTutorial() {
        click(R.id.empezar);
        // Back during the tutorial ends it and starts play unpaused, with the pause button shown.
        a.onBackPressed();
        assertFalse(a.tutorial);
        assertFalse(a.pause);
        assertEquals(View.VISIBLE, a.Pause.getVisibility());
    }
}
