/*
 * Sends log messages to Android's Log facility as an implementation of Logger. Each public logging
 * method builds one line by concatenating source, messageTag and the text returned by
 * formatMessage, then passes it to logAtLevel with level 0 for debug or 2 for warn. logAtLevel
 * checks the static enabled switch and picks the matching Log method. formatMessage reads the
 * message as a numeric code, picks a text through a switch, and then substitutes arguments by
 * their index. The enabled and tag fields are static, so every instance shares them, and a change
 * made through one instance affects all of them.
 */
package org.a.a.a.a.logging;

import android.util.Log;

public class AndroidLogger implements Logger {

    /**
     * Global switch read by logAtLevel on every call. It is static and not final, so setting it to
     * false from any caller silences output from every instance until it is set back to true.
     */
    public static boolean enabled = true;

    /**
     * Passed as the tag to every Log call. It is private and never reassigned in this class, so
     * all output from every instance carries the same tag.
     */
    private static String tag = "";

    /**
     * Single-byte arrays holding a comma and a carriage return. The final modifier fixes only the
     * references, so any code holding these public arrays can still overwrite their single
     * element.
     */
    public final static byte[] comma = { ',' };
    public final static byte[] carriageReturn = { '\r' };

    /**
     * Anonymous ThreadLocal subclass with an empty body. initialValue is not overridden, so each
     * thread reads null until that thread sets a value itself.
     */
    private final static ThreadLocal<Object> threadState = new ThreadLocal<Object>() {
    };

    // Levels: 0 = debug, 1 = info, 2 = warn, 3 = error
    private final static void logAtLevel(int logLevel, String message) {
        // Checked before any Log call, so a disabled logger writes nothing. The callers still
        // build and format the message string before reaching this check, so that work is done
        // even while logging is disabled.
        if (!enabled)
            return;
        // The cases have no break and fall through, but each body repeats the level test, so only
        // the case that matches writes output. Trace for level 1: it enters case 1 and calls
        // Log.i, then falls into cases 2 and 3, whose tests fail. A level outside 0 to 3 matches
        // no case and logs nothing.
        switch (logLevel) {
        case 0:
            if (logLevel == 0) {
                Log.d(tag, message);
            }
        case 1:
            if (logLevel == 1) {
                Log.i(tag, message);
            }
        case 2:
            if (logLevel == 2) {
                Log.w(tag, message);
            }
        case 3:
            if (logLevel == 3) {
                Log.e(tag, message);
            }
        }
    }

    /**
     * Debug level with arguments. The source, messageTag and formatted text are concatenated in
     * that order. A null source or tag becomes the text "null" through Java string concatenation
     * rather than throwing. Its body is identical to debugFormatted.
     */
    @Override
    public void debugArgs(String source, String messageTag, String message, Object[] messageArguments) {
        logAtLevel(0, source + "" + messageTag + "" + formatMessage(message, messageArguments));
    }

    /**
     * Warn level without arguments. Passing null as the arguments makes formatMessage skip the
     * substitution step, so only the code lookup applies.
     */
    @Override
    public void warn(String source, String messageTag, String message) {
        logAtLevel(2, source + "" + messageTag + "" + formatMessage(message, null));
    }

    /**
     * Warn level with arguments. formatMessage substitutes each non-null argument wherever its
     * index digits appear in the text chosen for the code.
     */
    @Override
    public void warnArgs(String source, String messageTag, String message, Object[] messageArguments) {
        logAtLevel(2, source + "" + messageTag + "" + formatMessage(message, messageArguments));
    }

    /**
     * Debug level without arguments. For the same inputs it produces the same line as debugSimple.
     */
    @Override
    public void debugPlain(String source, String messageTag, String message) {
        logAtLevel(0, source + "" + messageTag + "" + formatMessage(message, null));
    }

    /**
     * Debug level with arguments. It has the same body and output as debugArgs.
     */
    @Override
    public void debugFormatted(String source, String messageTag, String message, Object[] messageArguments) {
        logAtLevel(0, source + "" + messageTag + "" + formatMessage(message, messageArguments));
    }

    /**
     * Like debugFormatted, but it appends the text from throwableMessage. Only the throwable's
     * message is logged; its type and stack trace are not.
     */
    @Override
    public void debugWithError(String source, String messageTag, String message, Object[] messageArguments,
            Throwable alertErrorThrown) {
        logAtLevel(0, source + "" + messageTag + "" + formatMessage(message, messageArguments) + ""
                + throwableMessage(alertErrorThrown));
    }

    /**
     * Debug level without arguments. It is equivalent to debugPlain.
     */
    @Override
    public void debugSimple(String source, String messageTag, String message) {
        logAtLevel(0, source + "" + messageTag + "" + formatMessage(message, null));
    }

    /**
     * Returns the throwable's getMessage only when both the throwable and its message are
     * non-null. Otherwise it returns the initial value of errorMessage, so a null throwable never
     * causes an exception here.
     */
    public String throwableMessage(Throwable alertErrorThrown) {
        String errorMessage = "";
        if (alertErrorThrown != null) {
            if (alertErrorThrown.getMessage() != null)
                errorMessage = alertErrorThrown.getMessage();
        }
        return errorMessage;
    }

    /**
     * Resolves message as a decimal code to a text through the switch, then substitutes the
     * arguments into that text. The message string itself is never copied into the output. Input
     * that is not a number, or a number that has no case, leaves formattedMessage at its initial
     * value.
     */
    public String formatMessage(String message, Object[] messageArguments) {
        String formattedMessage = "";
        // Integer.parseInt throws NumberFormatException for null, non-numeric or out-of-range
        // input such as "abc" or "2147483648". The empty catch below swallows it, and
        // formattedMessage keeps its initial value. A leading sign is accepted, so "-5" parses to
        // -5 and reaches default.
        try {
            // Each listed code assigns its own text and breaks; 105, 106 and 107 share one body.
            // Codes that are not listed, such as 7 or 100, go to default.
            switch (Integer.parseInt(message)) {
            case 0:
                formattedMessage = "";
                break;
            case 1:
                formattedMessage = "";
                break;
            case 2:
                formattedMessage = "";
                break;
            case 3:
                formattedMessage = "";
                break;
            case 4:
                formattedMessage = "";
                break;
            case 5:
                formattedMessage = "";
                break;
            case 6:
                formattedMessage = "";
                break;
            case 101:
                formattedMessage = "";
                break;
            case 103:
                formattedMessage = "";
                break;
            case 104:
                formattedMessage = "";
                break;
            case 105:
            case 106:
            case 107:
                formattedMessage = "";
                break;
            case 111:
                formattedMessage = "";
                break;

            case 115:
                formattedMessage = "";
                break;
            case 116:
                formattedMessage = "";
                break;
            case 118:
                formattedMessage = "";
                break;
            case 119:
                formattedMessage = "";
                break;
            case 204:
                formattedMessage = "";
                break;
            case 207:
                formattedMessage = "";
                break;
            case 208:
                formattedMessage = "";
                break;
            case 209:
                formattedMessage = "";
                break;
            case 210:
                formattedMessage = "";
                break;
            case 211:
                formattedMessage = "";
                break;
            case 212:
                formattedMessage = "";
                break;
            case 213:
                formattedMessage = "";
                break;
            case 214:
                formattedMessage = "";
                break;
            case 215:
                formattedMessage = "";
                break;
            case 216:
                formattedMessage = "";
                break;
            case 217:
                formattedMessage = "";
                break;
            case 218:
                formattedMessage = "";
                break;
            case 219:
                formattedMessage = "";
                break;
            case 223:
                formattedMessage = "";
                break;
            case 224:
                formattedMessage = "";
                break;

            case 250:
                formattedMessage = "";
                break;
            case 252:
                formattedMessage = "";
                break;

            case 260:
                formattedMessage = "";
                break;

            case 300:
                formattedMessage = "";
                break;
            case 302:
                formattedMessage = "";
                break;
            case 303:
                formattedMessage = "";
                break;
            case 305:
                formattedMessage = "";
                break;
            case 306:
                formattedMessage = "";
                break;
            case 307:
                formattedMessage = "";
                break;
            case 309:
                formattedMessage = "";
                break;
            case 400:
                formattedMessage = "";
                break;
            case 401:
                formattedMessage = "";
                break;
            case 402:
                formattedMessage = "";
                break;
            case 403:
                formattedMessage = "";
                break;
            case 404:
                formattedMessage = "";
                break;
            case 406:
                formattedMessage = "";
                break;
            case 407:
                formattedMessage = "";
                break;
            case 408:
                formattedMessage = "";
                break;
            case 409:
                formattedMessage = "";
                break;
            case 410:
                formattedMessage = "";
                break;
            case 411:
                formattedMessage = "";
                break;
            case 500:
                formattedMessage = "";
                break;
            case 501:
                formattedMessage = "";
                break;
            case 502:
                formattedMessage = "";
                break;
            case 503:
                formattedMessage = "";
                break;
            case 504:
                formattedMessage = "";
                break;
            case 505:
                formattedMessage = "";
                break;
            case 506:
                formattedMessage = "";
                break;
            case 507:
                formattedMessage = "";
                break;
            case 508:
                formattedMessage = "";
                break;
            case 509:
                formattedMessage = "";
                break;
            case 510:
                formattedMessage = "";
                break;
            case 511:
                formattedMessage = "";
                break;
            case 512:
                formattedMessage = "";
                break;
            case 513:
                formattedMessage = "";
                break;
            case 514:
                formattedMessage = "";
                break;
            case 515:
                formattedMessage = "";
                break;
            case 516:
                formattedMessage = "";
                break;
            case 517:
                formattedMessage = "";
                break;
            case 518:
                formattedMessage = "";
                break;
            case 529:
                formattedMessage = "";
                break;

            case 601:
                formattedMessage = "";
                break;
            case 602:
                formattedMessage = "";
                break;
            case 603:
                formattedMessage = "";
                break;
            case 604:
                formattedMessage = "";
                break;
            case 605:
                formattedMessage = "";
                break;
            case 606:
                formattedMessage = "";
                break;
            case 607:
                formattedMessage = "";
                break;
            case 608:
                formattedMessage = "";
                break;
            case 609:
                formattedMessage = "";
                break;
            case 610:
                formattedMessage = "";
                break;
            case 611:
                formattedMessage = "";
                break;
            case 612:
                formattedMessage = "";
                break;
            case 613:
                formattedMessage = "";
                break;
            case 615:
                formattedMessage = "";
                break;
            case 616:
                formattedMessage = "";
                break;
            case 617:
                formattedMessage = "";
                break;
            case 618:
                formattedMessage = "";
                break;
            case 619:
                formattedMessage = "";
                break;
            case 620:
                formattedMessage = "";
                break;
            case 621:
                formattedMessage = "";
                break;
            case 622:
                formattedMessage = "";
                break;
            case 623:
                formattedMessage = "";
                break;
            case 624:
                formattedMessage = "";
                break;
            case 625:
                formattedMessage = "";
                break;
            case 626:
                formattedMessage = "";
                break;
            case 627:
                formattedMessage = "";
                break;
            case 628:
                formattedMessage = "";
                break;
            case 629:
                formattedMessage = "";
                break;
            case 630:
                formattedMessage = "";
                break;
            case 631:
                formattedMessage = "";
                break;
            case 632:
                formattedMessage = "";
                break;
            case 633:
                formattedMessage = "";
                break;
            case 634:
                formattedMessage = "";
                break;
            case 635:
                formattedMessage = "";
                break;
            case 636:
                formattedMessage = "";
                break;
            case 637:
                formattedMessage = "";
                break;
            case 638:
                formattedMessage = "";
                break;
            case 639:
                formattedMessage = "";
                break;
            case 640:
                formattedMessage = "";
                break;
            case 641:
                formattedMessage = "";
                break;
            case 642:
                formattedMessage = "";
                break;
            case 643:
                formattedMessage = "";
                break;
            case 644:
                formattedMessage = "";
                break;
            case 645:
                formattedMessage = "";
                break;
            case 646:
                formattedMessage = "";
                break;
            case 647:
                formattedMessage = "";
                break;
            case 648:
                formattedMessage = "";
                break;
            case 649:
                formattedMessage = "";
                break;
            case 650:
                formattedMessage = "";
                break;
            case 651:
                formattedMessage = "";
                break;
            case 659:
                formattedMessage = "";
                break;
            case 660:
                formattedMessage = "";
                break;
            case 661:
                formattedMessage = "";
                break;
            case 662:
                formattedMessage = "";
                break;

            case 700:
                formattedMessage = "";
                break;
            case 701:
                formattedMessage = "";
                break;
            case 703:
                formattedMessage = "";
                break;
            case 704:
                formattedMessage = "";
                break;
            case 705:
                formattedMessage = "";
                break;
            case 706:
                formattedMessage = "";
                break;

            case 708:
                formattedMessage = "";
                break;
            case 709:
                formattedMessage = "";
                break;
            case 710:
                formattedMessage = "";
                break;
            case 711:
                formattedMessage = "";
                break;
            case 713:
                formattedMessage = "";
                break;
            case 714:
                formattedMessage = "";
                break;
            case 715:
                formattedMessage = "";
                break;
            case 716:
                formattedMessage = "";
                break;
            case 717:
                formattedMessage = "";
                break;
            case 719:
                formattedMessage = "";
                break;
            case 720:
                formattedMessage = "";
                break;
            case 800:
                formattedMessage = "";
                break;
            case 801:
                formattedMessage = "";
                break;
            case 802:
                formattedMessage = "";
                break;
            case 803:
                formattedMessage = "";
                break;
            case 804:
                formattedMessage = "";
                break;

            case 850:
                formattedMessage = "";
                break;
            case 851:
                formattedMessage = "";
                break;
            case 852:
                formattedMessage = "";
                break;
            case 853:
                formattedMessage = "";
                break;
            case 855:
                formattedMessage = "";
                break;
            case 856:
                formattedMessage = "";
                break;
            case 857:
                formattedMessage = "";
                break;
            case 32000:
                formattedMessage = "";
                break;
            case 32001:
                formattedMessage = "";
                break;
            case 32002:
                formattedMessage = "";
                break;
            case 32100:
                formattedMessage = "";
                break;
            case 32101:
                formattedMessage = "";
                break;
            case 32102:
                formattedMessage = "";
                break;
            case 32103:
                formattedMessage = "";
                break;
            case 32104:
                formattedMessage = "";
                break;
            case 32105:
                formattedMessage = "";
                break;
            case 32106:
                formattedMessage = "";
                break;
            case 32107:
                formattedMessage = "";
                break;
            case 32108:
                formattedMessage = "";
                break;
            case 32109:
                formattedMessage = "";
                break;
            case 32110:
                formattedMessage = "";
                break;
            case 32111:
                formattedMessage = "";
                break;
            case 32200:
                formattedMessage = "";
                break;
            case 32201:
                formattedMessage = "";
                break;
            case 32202:
                formattedMessage = "";
                break;
            // An unlisted code leaves formattedMessage as it was initialised, and that value still
            // goes through the argument substitution below.
            default:
                break;
            }
        } catch (Exception ex) {
        }
        // When the arguments are null or empty, the text chosen by the switch is returned
        // unchanged.
        if (messageArguments != null && messageArguments.length > 0) {
            // Replaces every literal occurrence of the index's decimal digits with the argument's
            // toString, in index order. Example: the text "0 of 1" with arguments {3, 7} becomes
            // "3 of 1" at index 0 and then "3 of 7" at index 1. Each pass works on the text
            // produced so far, so digits introduced by an earlier argument can be replaced again
            // by a later index.
            for (int i = 0; i < messageArguments.length; i++) {
                // A null argument is skipped, so the digits for its index remain in the text and
                // the null is never dereferenced.
                if (messageArguments[i] != null)
                    formattedMessage = formattedMessage.replace("" + i + "", messageArguments[i].toString());
            }
        }
        // Never null, because formattedMessage starts as a literal and String.replace always
        // returns a non-null string.
        return formattedMessage;
    }

    /**
     * Does nothing, because each message goes straight to Log when it is logged and nothing is
     * held back for a source.
     */
    @Override
    public void flush(String source) {
    }

    /**
     * Returns true for every code, so callers that check it never skip a message. The only filter
     * on output is the enabled check inside logAtLevel.
     */
    @Override
    public boolean isLoggable(int messageCode) {
        return true;
    }
}
