// Stand-in for GeckoView's GeckoSession (no registry here serves GeckoView), with GeckoView's own
// public names and only the members the register calls. It renders nothing: it keeps the delegates
// the app hands it, the address it was sent to, and each prompt's answer, so that a run can read
// them and call the delegates as the engine would.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import java.io.InputStream;

public class GeckoSession {
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private ContentDelegate contentDelegate;
    private PrintDelegate printDelegate;
    private PromptDelegate promptDelegate;
    private String loadedUri;

    /** Nothing to start: no engine runs here. */
    public void open(GeckoRuntime runtime) {}

    /**
     * Only keeps the address: no page loads and no delegate is called, whereas GeckoView navigates
     * the session and reports to its delegates.
     */
    public void loadUri(String uri) {
        loadedUri = uri;
    }

    /** Stand-in only: the address the session was last sent to. */
    public String getLoadedUri() {
        return loadedUri;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public PrintDelegate getPrintDelegate() {
        return printDelegate;
    }

    public void setPrintDelegate(PrintDelegate delegate) {
        printDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public interface ContentDelegate {
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public interface PrintDelegate {
        default GeckoResult<Boolean> onPrintWithStatus(InputStream pdfInputStream) {
            return null;
        }
    }

    public interface PromptDelegate {
        /** A prompt's answer; value is what was confirmed, null when dismissed. */
        final class PromptResponse {
            public final Object value;

            PromptResponse(Object value) {
                this.value = value;
            }
        }

        abstract class BasePrompt {
            public final String title;

            BasePrompt(String title) {
                this.title = title;
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class ButtonPrompt extends BasePrompt {
            public @interface Type {
                int POSITIVE = 0;
                int NEGATIVE = 2;
            }

            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(int selection) {
                return new PromptResponse(selection);
            }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) {
                return new PromptResponse(text);
            }
        }

        class FilePrompt extends BasePrompt {
            public @interface Type {
                int SINGLE = 1;
                int MULTIPLE = 2;
            }

            public final int type;

            public FilePrompt(String title, int type) {
                super(title);
                this.type = type;
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return new PromptResponse(uris);
            }
        }

        class ChoicePrompt extends BasePrompt {
            public @interface Type {
                int MENU = 1;
                int SINGLE = 2;
                int MULTIPLE = 3;
            }

            public static class Choice {
                public final boolean disabled;
                public final String id;
                public final Choice[] items;
                public final String label;
                public final boolean selected;
                public final boolean separator;

                public Choice(String id, String label, Choice[] items, boolean selected, boolean disabled, boolean separator) {
                    this.id = id;
                    this.label = label;
                    this.items = items;
                    this.selected = selected;
                    this.disabled = disabled;
                    this.separator = separator;
                }
            }

            public final Choice[] choices;
            public final int type;

            public ChoicePrompt(String title, int type, Choice[] choices) {
                super(title);
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(Choice choice) {
                return new PromptResponse(choice);
            }

            public PromptResponse confirm(Choice[] choices) {
                return new PromptResponse(choices);
            }
        }

        class DateTimePrompt extends BasePrompt {
            public @interface Type {
                int DATE = 1;
                int MONTH = 2;
                int WEEK = 3;
                int TIME = 4;
                int DATETIME_LOCAL = 5;
            }

            public final int type;
            public final String defaultValue;

            public DateTimePrompt(String title, int type, String defaultValue) {
                super(title);
                this.type = type;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String datetime) {
                return new PromptResponse(datetime);
            }
        }

        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session, DateTimePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }
    }
}
