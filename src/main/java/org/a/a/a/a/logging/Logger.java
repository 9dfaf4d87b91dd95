/*
 * Declares nine calls: five debug and two warn variants, each given a source, a message tag and a
 * message, some also an argument array or a Throwable. It also declares flush for a source and
 * isLoggable for an int code.
 */
package org.a.a.a.a.logging;

/**
 * The logging calls AndroidLogger answers.
 */
public interface Logger {

    void debugArgs(String source, String messageTag, String message, Object[] messageArguments);

    void warn(String source, String messageTag, String message);

    void warnArgs(String source, String messageTag, String message, Object[] messageArguments);

    void debugPlain(String source, String messageTag, String message);

    void debugFormatted(String source, String messageTag, String message, Object[] messageArguments);

    void debugWithError(String source, String messageTag, String message, Object[] messageArguments,
            Throwable alertErrorThrown);

    void debugSimple(String source, String messageTag, String message);

    void flush(String source);

    boolean isLoggable(int messageCode);
}
