/*
 * Exposes the updater's texts through one dynamic proxy, T.T, whose handler Current forwards every
 * call to a T instance built for the current language. On each call Current asks
 * TranslationFactory for the desired language and rebuilds that instance only when the language
 * differs from the last one it saw, so a language switch takes effect on the next text lookup. The
 * default methods hold the English texts and also back the instance that is handed to
 * TranslationFactory as the fallback.
 */
package org.fenreto.update.locale;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jalvirix.txtresource.TranslationFactory;

/**
 * The updater's texts, used as T.T.key(..); the default methods are the English texts. T.T answers
 * in TranslationFactory's desired language (cfg/language.json, -translatortest), made again when
 * that changes; a language without texts (translations/org.fenreto.update.locale.T.<lng>.json)
 * or a key it lacks falls back to English.
 */
public interface T {

    /**
     * The proxy implements only T, so every call through T.T reaches Current.invoke, including the
     * default text methods and the Object methods toString, equals and hashCode.
     */
    T T = (T) Proxy.newProxyInstance(T.class.getClassLoader(), new Class<?>[] { T.class }, new Current());

    /**
     * Holds the cached instance and the language it was built for. Both are read and written only
     * inside the synchronized invoke, so concurrent lookups never see a new language paired with
     * old texts.
     */
    final class Current implements InvocationHandler {
        /**
         * This instance overrides nothing, so each call on it returns the English default text.
         */
        private static final T ENGLISH = new T() {
                                       };
        /**
         * The language that texts was built for; null until the first call.
         */
        private String         lng;
        private T              texts;

        @Override
        public synchronized Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
            final String desired = TranslationFactory.getDesiredLanguage();
            // Example: after the desired language changes, the first lookup finds desired
            // different from lng and builds a new instance; later lookups reuse it until the
            // language changes again.
            if (texts == null || !desired.equals(lng)) {
                lng = desired;
                texts = TranslationFactory.create(T.class, ENGLISH);
            }
            try {
                // Reflection calls the same interface method on the cached instance, with the
                // caller's arguments unchanged.
                return m.invoke(texts, args);
            } catch (InvocationTargetException e) {
                // Rethrows what the text method itself threw rather than the reflection wrapper,
                // so callers see the same exception as they would from a direct call.
                throw e.getCause();
            }
        }
    }

    /**
     * path is inserted as given, and the \r\n splits the message over two lines.
     */
    default String close_jd(final String path) {
        return "FenreTo is still running and the update cannot be installed.\r\nPlease close FenreTo (" + path + ") and confirm.";
    }

    default String confirmdialog_new_update_available_answer_later_install() {
        return "Later";
    }

    default String confirmdialog_new_update_available_answer_now_install() {
        return "Install now";
    }

    default String confirmdialog_new_update_available_for_install_message_launcher() {
        return "An update has been downloaded and is ready to install.\r\nDo you want to install it now?";
    }

    default String confirmdialog_new_update_available_frametitle() {
        return "Update available";
    }

    default String errordialog_frametitle() {
        return "Error";
    }

    default String guiless_you_are_up2date() {
        return "FenreTo is up to date.";
    }

    default String installframe_statusmsg_checkselfupdate() {
        return "Checking the updater...";
    }

    default String installframe_statusmsg_complete() {
        return "Update complete.";
    }

    default String installframe_statusmsg_connecting_to_server() {
        return "Connecting to the update server...";
    }

    default String installframe_statusmsg_download() {
        return "Downloading the update...";
    }

    /**
     * Both values arrive already formatted and only "/s" is added, so speed must carry its own
     * unit, e.g. "1.2 MB" gives "at 1.2 MB/s".
     */
    default String installframe_statusmsg_downloadspeed(final String speed, final String timeLeft) {
        return "Downloading the update at " + speed + "/s, " + timeLeft + " left...";
    }

    default String installframe_statusmsg_finalizing() {
        return "Finalizing the installation...";
    }

    default String installframe_statusmsg_findupdates() {
        return "Looking for updates...";
    }

    default String installframe_statusmsg_installing() {
        return "Installing the update...";
    }

    default String installframe_statusmsg_interrupted() {
        return "Update interrupted.";
    }

    default String installframe_statusmsg_prepare() {
        return "Preparing the installation...";
    }

    default String installframe_statusmsg_preparing() {
        return "Preparing the update package...";
    }

    default String installframe_statusmsg_preparing_eta(final String eta) {
        return "Ready in about " + eta;
    }

    default String installframe_statusmsg_reverting() {
        return "Reverting the changes...";
    }

    default String installframe_statusmsg_selfupdate() {
        return "Updating the updater...";
    }

    default String installframe_statusmsg_selfupdate_validating() {
        return "Validating the updater...";
    }

    default String installframe_statusmsg_waitingforapplication() {
        return "Waiting for FenreTo to close...";
    }

    default String installframe_statusmsg_waitingforapplication2(final String path) {
        return "Waiting for FenreTo to close (" + path + " is in use)...";
    }

    default String lit_cancel_install() {
        return "Cancel installation";
    }

    default String literally_cancel() {
        return "Cancel";
    }

    default String literally_unknown() {
        return "unknown";
    }

    /**
     * time is inserted as given, e.g. "5s" gives "Update done. Closing in 5s".
     */
    default String update_done_close_in_TIME(final String time) {
        return "Update done. Closing in " + time;
    }
}
