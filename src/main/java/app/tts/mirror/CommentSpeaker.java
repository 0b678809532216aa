/*
 * Speaks randomly chosen phrases from string-array resources through the Android TextToSpeech
 * engine, driven by a stream of face-count readings passed to handleEvent. The constructor starts
 * the engine, and onInit later fills the speak parameters and sets language and rate. Each reading
 * is dropped while speech is playing; otherwise it is pushed into a short history, must match the
 * last N readings, and then advances a state machine. That state machine picks which phrase array
 * to load into the shared phrases field and whether to speak now or only after a number of further
 * stable readings. expandPhrase turns the chosen template into final text, resolving gender
 * alternatives and random options.
 */
package app.tts.mirror;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Passes itself to the TextToSpeech constructor as the init listener, so onInit is called on this
 * instance.
 */
public class CommentSpeaker implements TextToSpeech.OnInitListener {

    private final String tag;
    private Context context;
    private Resources resources;
    /**
     * Filled in onInit with the output stream and a fixed utterance id, and passed unchanged to
     * every speak call.
     */
    private HashMap params;
    private TextToSpeech tts;
    /**
     * Shared by phrase selection, option choice inside templates and the coin flips for mode 13.
     */
    private Random random;
    /**
     * Counts stable readings since the last utterance in the repeating states; reset when speaking
     * and when the mode changes.
     */
    private int counter;

    /**
     * The mode constants double as state values for the state machine; modes 12 and 13 appear only
     * as literals below.
     */
    final private int modeOff = 0;
    final private int modeOn = 1;
    final private int modeComments = 10;
    final private int modeCommentsAlt = 11;
    final private int modeJoke = 20;
    final private int modeJokeBorder = 21;
    final private int modeJokeBorderAlt = 22;

    final private int historyLimit = 200;
    /**
     * Holds the mode of the previous non-off call and is set to 0 by mode 0, so the next non-off
     * call counts as a mode change and picks a fresh start state.
     */
    private int lastMode = 0;
    /**
     * Newest reading is at index 0. It starts as zeros, so with a window of 2 a first reading of 1
     * gives [1,0,...] and is unstable, and a second reading of 1 gives [1,1,...] and is stable.
     */
    private int[] recentHistory = {
            0, 0, 0, 0, 0, 0
    };

    /**
     * Public and static, so one setting is shared by all instances; both indexes must stay in
     * 0..2. The default 1 selects a window of 2 readings and a delay of 8.
     */
    public static int windowIndex = 1;
    public static int delayIndex = 1;

    private int[] windowSizes = {1, 2, 4};
    /**
     * Because the check is counter++ > d, a repeat is spoken on the (d+2)th stable reading after a
     * reset; with d = 8 that is the 10th, when counter is 9.
     */
    private int[] delayCounts = {4, 8, 12};

    /**
     * 0 and 1 drive the plain greeting sequence, and the other values reuse the mode constants as
     * states.
     */
    private int state;

    public CommentSpeaker(Context context, Resources resources) {

        tag = "CPS";

        counter = 0;
        this.context = context;
        this.resources = resources;
        random = new Random();
        params = new HashMap();
        // Engine setup is asynchronous, so params, language and rate exist only after onInit has
        // run.
        tts = new TextToSpeech(this.context, this);
    }

    /**
     * Only the '(' '/' ')' markers depend on gender: in "(a/b)", 'a' is kept for gender 0 and
     * 'b' for gender 1. Any other gender drops both. Text outside parentheses is always kept,
     * and the marker characters themselves are never output.
     */
    private String expandPhrase(String phrase, int gender) {
        String fixed = "";
        // -1 means outside parentheses, 0 inside the first alternative and 1 after the slash.
        int parenthesisState = -1;
        int i = 0;
        // Cases '*' and ']' also move i themselves, and the shared i++ at the bottom then steps
        // past the character they stopped on.
        while (i < phrase.length()) {
            switch (phrase.charAt(i)) {
                case '(':
                    parenthesisState = 0;
                    break;
                case '*':
                    // '*' followed by a digit N: jump to a random one of the next N '[' options
                    i++;
                    // The character after '*' must be one digit from 1 to 9: a non-digit throws
                    // NumberFormatException, and 0 makes nextInt throw IllegalArgumentException.
                    int n = Integer.parseInt("" + phrase.charAt(i));
                    // Example "*2[x][y]#z": a pick of 2 stops on the second '[', so output is
                    // "yz". A pick of 1 stops on the first '[', outputs x, and then ']' jumps to
                    // '#', giving "xz". The template must hold at least n '[' after the digit, or
                    // charAt throws.
                    int toSkip = random.nextInt(n) + 1;
                    while (toSkip > 0) {
                        i++;
                        if (phrase.charAt(i) == '[') {
                            toSkip--;
                        }
                    }
                    break;
                case '/':
                    parenthesisState = 1;
                    break;
                case ')':
                    parenthesisState = -1;
                    break;
                case ']':
                    // A ']' ends the chosen option and drops the remaining options up to the next
                    // '#', which the i++ below then skips. A ']' with no later '#' throws
                    // StringIndexOutOfBoundsException.
                    while (phrase.charAt(i) != '#') {
                        i++;
                    }
                    break;
                default:
                    // Characters of the chosen option pass through this same gender filter.
                    if (parenthesisState == -1 || parenthesisState == gender) {
                        fixed += phrase.charAt(i);
                    }
            }
            i++;
        }
        return fixed;
    }

    /**
     * Picks uniformly from whatever array is in phrases, which is null until set. Each call in
     * handleEvent assigns phrases just before calling this, and each queues with QUEUE_ADD.
     */
    private void speakRandomPhrase(int gender, int queueMode) {
        String selected = phrases[random.nextInt(phrases.length)];
        selected = expandPhrase(selected, gender);
        tts.speak(selected, queueMode, params);
    }

    private String[] phrases = null;

    /**
     * stop drops current and queued speech before shutdown releases the engine; tts stays non-null
     * afterwards.
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * gender selects template alternatives in expandPhrase, and mode selects the start state and
     * where the machine goes when faces leave.
     */
    public void handleEvent(int faceCount, int gender, int mode) {
        // Readings that arrive while speaking are discarded entirely, so neither history nor
        // counter advances during an utterance.
        if (!tts.isSpeaking()) {
            // Off only clears lastMode; state, counter and history keep their values and history
            // is not updated.
            if (mode == modeOff) {
                lastMode = 0;
            } else {
                // Start states: mode 1 and unknown modes go to 0, mode 10 to modeJoke, modes 11
                // and 12 to modeComments, and mode 13 picks one of the two at random.
                if (mode != lastMode) {
                    counter = 0;
                    switch (mode) {
                        case modeOn:
                            state = 0;
                            break;
                        case modeComments:
                            state = modeJoke;
                            break;
                        case modeCommentsAlt:
                            state = modeComments;
                            break;
                        case 12:
                            state = modeComments;
                            break;
                        case 13:
                            if (random.nextBoolean()) {
                                state = modeComments;
                            } else {
                                state = modeJoke;
                            }
                            break;
                        default:
                            state = 0;
                    }
                }
                lastMode = mode;
                // Shifts every entry one place toward the end, dropping the oldest, before the new
                // reading goes in at index 0.
                for (int i = recentHistory.length - 1; i > 0; i--) {
                    recentHistory[i] = recentHistory[i - 1];
                }
                recentHistory[0] = faceCount;
                Boolean unstable = false;

                // Index 0 always equals faceCount, so a window of 1 always counts as stable. A
                // window of N acts only when the last N readings are all equal.
                for (int i = 0; i < windowSizes[windowIndex]; i++) {
                    if (faceCount != recentHistory[i]) {
                        unstable = true;
                    }
                }

                // An unstable reading changes nothing else, and in particular does not advance
                // counter.
                if (!unstable) {
                    switch (state) {
                        // Waiting state: the first stable reading of one or two faces speaks at
                        // once and moves to state 1.
                        case 0:
                            // faceCount is expected to be 0, 1 or 2, and any other value leaves
                            // the state unchanged.
                            switch (faceCount) {
                                case 0:
                                    state = 0;
                                    break;
                                case 1:
                                case 2:
                                    counter = 0;
                                    phrases = resources.getStringArray(R.array.magico_comentarios1);
                                    state = 1;
                                    speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    break;
                            }
                            break;
                        // While faces stay, this repeats from the same array after each delay;
                        // zero faces returns to state 0, so the next arrival is spoken to at once.
                        case 1:
                            switch (faceCount) {
                                case 0:
                                    state = 0;
                                    break;
                                case 1:
                                case 2:
                                    if (counter++ > delayCounts[delayIndex]) {
                                        counter = 0;
                                        phrases = resources.getStringArray(R.array.magico_comentarios1);
                                        state = 1;
                                        speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    }
                                    break;
                            }
                            break;
                        // Works like state 0 for the comments sequence, leading to
                        // modeCommentsAlt.
                        case modeComments:
                            switch (faceCount) {
                                case 0:
                                    state = modeComments;
                                    break;
                                case 1:
                                case 2:
                                    counter = 0;
                                    phrases = resources.getStringArray(R.array.magico_comentarios1);
                                    state = modeCommentsAlt;
                                    speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    break;
                            }
                            break;
                        case modeCommentsAlt:
                            switch (faceCount) {
                                case 0:
                                    // After a comment visit ends, modes 10, 11, 12 and unknown
                                    // modes go on to jokes, and mode 13 flips a coin between
                                    // comments and jokes.
                                    switch (mode) {
                                        case modeComments:
                                        case modeCommentsAlt:
                                        case 12:
                                            state = modeJoke;
                                            break;
                                        case 13:
                                            if (random.nextBoolean()) {
                                                state = modeComments;
                                            } else {
                                                state = modeJoke;
                                            }
                                            break;
                                        default:
                                            state = modeJoke;
                                    }
                                    break;
                                case 1:
                                case 2:
                                    if (counter++ > delayCounts[delayIndex]) {
                                        counter = 0;
                                        phrases = resources.getStringArray(R.array.magico_comentarios1);
                                        state = modeCommentsAlt;
                                        speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    }
                                    break;
                            }
                            break;
                        // Waits for faces, then speaks from the first joke array at once.
                        case modeJoke:
                            switch (faceCount) {
                                case 0:
                                    state = modeJoke;
                                    break;
                                case 1:
                                case 2:
                                    counter = 0;
                                    phrases = resources.getStringArray(R.array.broma_borde_comentarios1);
                                    state = modeJokeBorder;
                                    speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    break;
                            }
                            break;
                        case modeJokeBorder:
                            switch (faceCount) {
                                case 0:
                                    // After a joke visit, mode 12 returns to comments, so its
                                    // visits alternate comment and joke. Modes 10, 11 and unknown
                                    // modes stay on jokes, and 13 flips a coin.
                                    switch (mode) {
                                        case modeComments:
                                            state = modeJoke;
                                            break;
                                        case modeCommentsAlt:
                                            state = modeJoke;
                                            break;
                                        case 12:
                                            state = modeComments;
                                            break;
                                        case 13:
                                            if (random.nextBoolean()) {
                                                state = modeComments;
                                            } else {
                                                state = modeJoke;
                                            }
                                            break;
                                        default:
                                            state = modeJoke;
                                    }
                                    break;
                                case 1:
                                    // counter is not reset when switching here from
                                    // modeJokeBorderAlt without speaking, so the count continues
                                    // from its current value.
                                    if (counter++ > delayCounts[delayIndex]) {
                                        counter = 0;
                                        phrases = resources.getStringArray(R.array.broma_borde_comentarios1);
                                        state = modeJokeBorder;
                                        speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    }
                                    break;
                                // Two faces switch to the second joke array immediately,
                                // while one face repeats only after the delay.
                                case 2:
                                    counter = 0;
                                    phrases = resources.getStringArray(R.array.broma_borde_comentarios2);
                                    state = modeJokeBorderAlt;
                                    speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    break;
                            }
                            break;
                        // Mirrors modeJokeBorder with the face counts swapped: one face goes back
                        // to the first array at once, and two faces repeat the second array after
                        // the delay.
                        case modeJokeBorderAlt:
                            switch (faceCount) {
                                case 0:
                                    switch (mode) {
                                        case modeComments:
                                            state = modeJoke;
                                            break;
                                        case modeCommentsAlt:
                                            state = modeJoke;
                                            break;
                                        case 12:
                                            state = modeComments;
                                            break;
                                        case 13:
                                            if (random.nextBoolean()) {
                                                state = modeComments;
                                            } else {
                                                state = modeJoke;
                                            }
                                            break;
                                        default:
                                            state = modeJoke;
                                    }
                                    break;
                                case 1:
                                    counter = 0;
                                    phrases = resources.getStringArray(R.array.broma_borde_comentarios1);
                                    state = modeJokeBorder;
                                    speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    break;
                                case 2:
                                    if (counter++ > delayCounts[delayIndex]) {
                                        counter = 0;
                                        phrases = resources.getStringArray(R.array.broma_borde_comentarios2);
                                        state = modeJokeBorderAlt;
                                        speakRandomPhrase(gender, TextToSpeech.QUEUE_ADD);
                                    }
                                    break;
                            }
                        default:
                    }
                }
            }
        }
    }

    @Override
    public void onInit(int status) {
        // Set before the status check, so params hold both entries whether or not initialization
        // succeeded.
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Hablar");

        if (status == TextToSpeech.SUCCESS) {
            // The locale comes from a string resource, so the spoken language follows the app's
            // resource configuration.
            int result = tts.setLanguage(new Locale(context.getString(R.string.textoLocale)));

            // On failure only a toast is shown; pitch and rate are left unset and later speak
            // calls still go to the engine.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(context, R.string.idiomaTTSNoDisponible, Toast.LENGTH_LONG).show();
            } else {
                tts.setPitch(1.0f);
                // The Spanish locale code gets a faster rate of 1.2, and every other locale gets
                // the normal rate of 1.0.
                if (context.getString(R.string.textoLocale).contentEquals("es")) {
                    tts.setSpeechRate(1.2f);
                } else {
                    tts.setSpeechRate(1.0f);
                }
            }
        } else {
            // Initialization failure is only reported; tts stays assigned and handleEvent keeps
            // calling it.
            Toast.makeText(context, R.string.errorInicializandoTTS, Toast.LENGTH_LONG).show();
        }
    }
}
