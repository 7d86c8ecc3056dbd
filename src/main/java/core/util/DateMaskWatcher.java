package core.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import core.CoreConfig;
import core.CoreException;
import core.ui.Activity;

/**
 * máscara para campo de data
 */
public class DateMaskWatcher {
    private EditText editText;

    private TextWatcher watcher;

    private TextFormatter formatter;

    /**
     * método construtor
     *
     * @param resourceId resourceId
     */
    public DateMaskWatcher(int resourceId) {
        // Needs CoreConfig.context to be a core.ui.Activity with the view already inflated.
        this(((Activity)CoreConfig.context).findViewById(resourceId));
    }

    /**
     * método construtor
     *
     * @param editText EditText
     */
    public DateMaskWatcher(EditText editText) {
        setEditText(editText);
    }

    /**
     * retorna watcher
     *
     * @return watcher
     */
    private TextWatcher getWatcher() {
        return watcher;
    }

    /**
     * armazena watcher
     *
     * @param watcher watcher
     */
    private void setWatcher(TextWatcher watcher) {
        this.watcher = watcher;
    }

    /**
     * retorna editText
     *
     * @return editText
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * armazena editText
     *
     * @param editText editText
     */
    private void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * retorna formatter
     *
     * @return formatter
     */
    private TextFormatter getFormatter() {
        return formatter;
    }

    /**
     * armazena formatter
     *
     * @param formatter formatter
     */
    public DateMaskWatcher setFormatter(TextFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    /**
     * acopla em uma view
     *
     * @return this
     */
    public DateMaskWatcher attach() {
        // A formatter is required before attaching; the message names a different setter than
        // setFormatter.
        if (getFormatter() == null) {
            throw new CoreException("Faltou definir setOnTextChangedListener");
        }
        setWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence data, int start, int before, int count) {
                // Detached while calling setText so the change does not call this watcher again
                // and loop.
                getEditText().removeTextChangedListener(getWatcher());
                String text = getFormatter().format(
                    this,
                    new TextChangeEvent(
                        data.toString(),
                        start,
                        count,
                        before
                    )
                );
                // Replaces the whole text on every keystroke, including deletions.
                getEditText().setText(text);
                try {
                    // Places the cursor at the end; it can throw if a filter shortened the text
                    // below the formatted length.
                    getEditText().setSelection(text.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getEditText().addTextChangedListener(getWatcher());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        getEditText().addTextChangedListener(getWatcher());
        return this;
    }

    /**
     * evento de mudança de texto
     */
    public class TextChangeEvent {
        private String text;

        private int start;

        private int count;

        private int before;

        /**
         * construtor
         *
         * @param text   text
         * @param start  start
         * @param count  count
         * @param before before
         */
        public TextChangeEvent(String text, int start, int count, int before) {
            setText(text);
            setStart(start);
            setBefore(before);
            setCount(count);
        }

        /**
         * retorna text
         *
         * @return text
         */
        public String getText() {
            return text;
        }

        /**
         * converte e retorna DateValue
         *
         * @return DateValue
         */
        public DateValue toDateValue() {
            return new DateValue(getText());
        }

        /**
         * armazena text
         *
         * @param text text
         */
        private void setText(String text) {
            this.text = text;
        }

        /**
         * armazena start
         *
         * @param start start
         */
        private void setStart(int start) {
            this.start = start;
        }

        /**
         * armazena count
         *
         * @param count count
         */
        private void setCount(int count) {
            this.count = count;
        }

        /**
         * armazena before
         *
         * @param before before
         */
        private void setBefore(int before) {
            this.before = before;
        }
    }

    /**
     * formatador de mudança de texto
     */
    public interface TextFormatter {
        /**
         * retorna valor formatado
         *
         * @param sender sender
         * @param event  event
         * @return String
         */
        String format(Object sender, TextChangeEvent event);
    }

    /**
     * value de data
     */
    public class DateValue {
        private String text;

        /**
         * método construtor
         *
         * @param text text
         */
        public DateValue(String text) {
            setText(text);
        }

        /**
         * retorna text formatado de data
         *
         * @return String
         */
        public String getFormatted() {
            // Inserts slashes after the 2nd and 4th digits. For example "1", "123" and "12345678"
            // become "1", "12/3" and "12/34/5678".
            String digits = StringUtils.digitsOnly(getText());
            StringBuilder builder = new StringBuilder();
            switch (digits.length()) {
                case 0:
                case 1:
                case 2:
                    builder.append(digits);
                    break;
                case 3:
                case 4:
                    builder.append(digits.substring(0, 2)).append("/").append(digits.substring(2));
                    break;
                case 5:
                case 6:
                    builder.append(digits.substring(0, 2)).append("/").append(digits.substring(2, 4)).append("/").append(digits.substring(4));
                    break;
                // With 7 or more digits the year part takes everything left, e.g. "123456789"
                // becomes "12/34/56789"; the length is not capped.
                default:
                    builder.append(digits.substring(0, 2)).append("/").append(digits.substring(2, 4)).append("/").append(digits.substring(4));
                    break;
            }
            return builder.toString();
        }

        /**
         * retorna text
         *
         * @return text
         */
        private String getText() {
            return text;
        }

        /**
         * armazena text
         *
         * @param text text
         */
        private void setText(String text) {
            this.text = text;
        }
    }
}
