/*
 * Drives CommentSpeaker directly, feeding handleEvent a face count, a gender and a mode (0 off, 1
 * magic, 10 joke), then reading back what the shadowed TextToSpeech last said. The speaker gets a
 * Resources whose string arrays hold one given phrase, or else the array's own resource name, so
 * the spoken text shows which array was picked. The static window and delay indices on
 * CommentSpeaker set how many stable events come before a phrase and how long until it repeats.
 */
package app.tts.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommentSpeakerTest.ShadowSpeakingTts.class)
public class CommentSpeakerTest {

  /** A voice that is still speaking while {@link #speaking} is set. */
  @Implements(TextToSpeech.class)
  public static class ShadowSpeakingTts extends ShadowTextToSpeech {
    /**
     * Static because Robolectric creates the shadow itself; tests set it to make isSpeaking report
     * true.
     */
    static boolean speaking;

    @Implementation
    protected boolean isSpeaking() {
      return speaking;
    }
  }

  private TextToSpeech tts;

  @Before
  public void reset() {
    // The indices are static on CommentSpeaker, so a value set by one test would otherwise change
    // the event counts of the next.
    ShadowSpeakingTts.speaking = false;
    CommentSpeaker.windowIndex = 0;
    CommentSpeaker.delayIndex = 0;
  }

  /** A speaker whose arrays hold the given phrase, or else just their own resource name. */
  private CommentSpeaker speaker(final String phrase) {
    final Resources real = RuntimeEnvironment.getApplication().getResources();
    CommentSpeaker speaker = new CommentSpeaker(RuntimeEnvironment.getApplication(),
        new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
          @Override
          public String[] getStringArray(int id) {
            // With no phrase, the entry name, such as "magico_comentarios1", is what gets spoken.
            return new String[] {phrase != null ? phrase : real.getResourceEntryName(id)};
          }
        });
    // The latest TextToSpeech is the one made while building this speaker.
    tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    return speaker;
  }

  private String spoken() {
    // Clearing means each null check covers only the events since the previous read.
    String text = shadowOf(tts).getLastSpokenText();
    shadowOf(tts).clearLastSpokenText();
    return text;
  }

  @Test
  public void speaksOnlyOnceTheFaceCountIsStableForTheWindow() {
    // Window per windowIndex: with index 2, three events with one face stay silent and the fourth
    // speaks.
    int[] windows = {1, 2, 4};
    for (int w = 0; w < windows.length; w++) {
      CommentSpeaker.windowIndex = w;
      CommentSpeaker speaker = speaker(null);
      for (int i = 1; i < windows[w]; i++) {
        speaker.handleEvent(1, 0, 1);
        assertNull(spoken());
      }
      speaker.handleEvent(1, 0, 1);
      assertEquals("magico_comentarios1", spoken());
    }
    CommentSpeaker.windowIndex = 1;
    CommentSpeaker speaker = speaker(null);
    speaker.handleEvent(1, 0, 1);
    // With a window of two, a change from one face to two restarts the wait, so neither event
    // speaks.
    speaker.handleEvent(2, 0, 1);
    assertNull(spoken());
  }

  @Test
  public void repeatsAfterThePhraseIntervalAndAtOnceForANewFace() {
    // Silent events after a phrase, per delayIndex: with index 0, the five events i = 0 to 4 are
    // silent and the sixth repeats the phrase.
    int[] delays = {4, 8, 12};
    for (int d = 0; d < delays.length; d++) {
      CommentSpeaker.delayIndex = d;
      CommentSpeaker speaker = speaker(null);
      speaker.handleEvent(1, 0, 1);
      assertEquals("magico_comentarios1", spoken());
      for (int i = 0; i <= delays[d]; i++) {
        speaker.handleEvent(1, 0, 1);
        assertNull(spoken());
      }
      speaker.handleEvent(1, 0, 1);
      assertEquals("magico_comentarios1", spoken());
      // Zero faces followed by two counts as a new face, which speaks at once without waiting out
      // the interval.
      speaker.handleEvent(0, 0, 1);
      speaker.handleEvent(2, 0, 1);
      assertEquals("magico_comentarios1", spoken());
    }
  }

  @Test
  public void jokeModeSwitchesBetweenOneFaceAndTwo() {
    CommentSpeaker speaker = speaker(null);
    speaker.handleEvent(1, 0, 10);
    assertEquals("broma_borde_comentarios1", spoken());
    speaker.handleEvent(2, 0, 10);
    assertEquals("broma_borde_comentarios2", spoken());
    speaker.handleEvent(2, 0, 10);
    // A repeated count is silent in joke mode, while any change of count, including one through
    // zero faces, speaks again.
    assertNull(spoken());
    speaker.handleEvent(1, 0, 10);
    assertEquals("broma_borde_comentarios1", spoken());
    speaker.handleEvent(0, 0, 10);
    speaker.handleEvent(1, 0, 10);
    assertEquals("broma_borde_comentarios1", spoken());
    // Swiping up to magic mode starts it afresh.
    speaker.handleEvent(1, 0, 1);
    assertEquals("magico_comentarios1", spoken());
  }

  @Test
  public void staysSilentWhenOffAndDropsEventsWhileSpeaking() {
    CommentSpeaker speaker = speaker(null);
    for (int i = 0; i < 20; i++) speaker.handleEvent(1, 0, 0);
    assertNull(spoken());

    CommentSpeaker.windowIndex = 1;
    // Events that arrive while the voice is speaking are dropped and do not count: once it stops,
    // the first event is silent and the second completes the window of two.
    ShadowSpeakingTts.speaking = true;
    for (int i = 0; i < 20; i++) speaker.handleEvent(1, 0, 1);
    assertNull(spoken());
    ShadowSpeakingTts.speaking = false;
    speaker.handleEvent(1, 0, 1);
    assertNull(spoken());
    speaker.handleEvent(1, 0, 1);
    assertEquals("magico_comentarios1", spoken());
  }

  @Test
  public void expandsGenderAndRandomChoices() {
    Set<String> said = new HashSet<>();
    for (int i = 0; i < 60; i++) {
      CommentSpeaker speaker = speaker("Hi (sir/madam), *2[red][blue]# day.");
      // i % 3 gives gender 0, 1 and 2, and gender 2 takes neither part, which yields "Hi , red
      // day.". The *2[..][..]# pick is random, so sixty runs are expected to reach all six
      // results.
      speaker.handleEvent(1, i % 3, 1);
      said.add(spoken());
    }
    assertEquals(new HashSet<>(Arrays.asList("Hi sir, red day.", "Hi sir, blue day.",
        "Hi madam, red day.", "Hi madam, blue day.", "Hi , red day.", "Hi , blue day.")), said);
  }

  @Test
  public void everyPhraseExpandsInBothLanguages() {
    int[] arrays = {R.array.magico_comentarios1, R.array.broma_borde_comentarios1, R.array.broma_borde_comentarios2};
    for (String language : new String[] {"en", "es"}) {
      Configuration config = new Configuration();
      config.setLocale(new Locale(language));
      Context context = RuntimeEnvironment.getApplication().createConfigurationContext(config);
      assertEquals(language, context.getString(R.string.textoLocale));
      for (int array : arrays) {
        String[] phrases = context.getResources().getStringArray(array);
        String all = String.join(" ", phrases);
        // Each array must use both markups, so both languages exercise the gender and the random
        // choices.
        assertTrue(all, all.contains("/") && all.contains("*"));
        for (String phrase : phrases) {
          for (int gender = 0; gender < 2; gender++) {
            speaker(phrase).handleEvent(1, gender, 1);
            String text = spoken();
            assertFalse(text, text.matches(".*[()/*\\[\\]#].*"));
            assertTrue(text, MirrorTest.expandedFrom(text, new String[] {phrase}, gender));
          }
        }
      }
    }
  }
}
