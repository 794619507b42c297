/*
 * Builds an Android text-entry widget from element data and connects it to script handlers. The
 * factory puts its defaults (empty style and placeholder, Done return key, Normal content type,
 * black size-16 font) ahead of whatever the superclass adds, wraps the element data with them and
 * initializes an EditBoxInstance. The instance reads its parameters and its Font and handler
 * children lazily, creates an EditText in createView and styles it in applyStyle. Text changes and
 * editor actions run the configured handlers inside a runtime stack call. setText marks its own
 * writes for the text watcher, and getData3 exposes the current text.
 */
package led.gui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.Context2;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class EditBox extends BaseGUI {

    /**
     * Parsed once per factory instance. If the XML fails to parse, the exception is reported and
     * this stays null, and addDefaults then adds null to the list.
     */
    private LedData defaults;

    public EditBox() {
        try {
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults Style=\"\" ReturnKeyType=\"Done\" ContentType=\"Normal\" PlaceholderText=\"\">"
                            + "<Font Color=\"black\" Size=\"16\"/>" + "<OntextFieldDidChange t=\"actions.NOP\"/>"
                            + "</Defaults>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public void addDefaults(List<LedData> defaultNodes) {
        defaultNodes.add(defaults);
        super.addDefaults(defaultNodes);
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // The data is wrapped only when at least one defaults node was collected; an empty list
        // leaves the element data untouched.
        List<LedData> defaultDef = new ArrayList<LedData>();
        addDefaults(defaultDef);
        if (defaultDef.size() != 0) {
            data = data.wrapList(defaultDef);
        }
        ScopedElement instance = new EditBoxInstance(this, data, parent);
        instance.initialize();
        return instance;
    }

    public static class EditBoxInstance extends BaseGUIInstance implements LedDataSupplier {
        /**
         * Parameter fields hold the raw value from getParam, fetched once and passed to
         * resolveData on every read, so a value that depends on the resolver can differ between
         * reads. If getParam returns null, the field stays null and the lookup repeats on the next
         * call.
         */
        private Object placeholderText;
        private Object contentType;
        private Font.FontInstance font;
        private Object style;

        /**
         * OnBeginEdit
         */
        private LedDataSource beginEditingAction;
        private LedDataSource textChangedAction;
        private LedDataSource endEditingAction;
        private Object returnKeyType;
        private LedDataSource returnKeyAction;

        /**
         * True only while setText is writing. EditText.setText calls the text watcher
         * synchronously, so the watcher sees true during that write and passes its inverse to
         * beginStackCall.
         */
        private boolean ignoreTextChange = false;

        public EditBoxInstance(InstanceFactory factory, LedData data, Instance parent) {
            super(factory, data, parent);
        }

        public LedData getPlaceholderData(ValueResolver resolver) {
            if (placeholderText == null) {
                placeholderText = getParam("PlaceholderText");
            }
            return resolveData(placeholderText, resolver);
        }

        /**
         * Resolves against the runtime's current context-stack resolver at call time. ContentType,
         * Style and ReturnKeyType below follow the same pattern.
         */
        public String getPlaceholderText() {
            return resolveStringValue(getPlaceholderData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "PlaceholderText");
        }

        public LedData getContentTypeData(ValueResolver resolver) {
            if (contentType == null) {
                contentType = getParam("ContentType");
            }
            return resolveData(contentType, resolver);
        }

        public String getContentType() {
            return resolveStringValue(getContentTypeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "ContentType");
        }

        /**
         * A Font child is created once through the type registry and cached; later calls return
         * the same FontInstance.
         */
        public Font.FontInstance getFont() {
            if (font == null) {
                LedData od = getData().getFirstNode("Font");
                // A missing Font node returns null without caching anything, so the node lookup
                // repeats on every call.
                if (od.isEmpty()) {
                    return null;
                }
                // With no t attribute the stock Font factory is used. Otherwise "led." is
                // prepended, so t="gui.Font" becomes "led.gui.Font".
                String className = od.getString("t");
                if (className == null) {
                    className = "led.gui.Font";
                } else {
                    className = "led." + className;
                }
                font = (Font.FontInstance) TypeRegistry.getInstance().createInstance(className, od, this);
            }
            return font;
        }

        public LedData getStyleData(ValueResolver resolver) {
            if (style == null) {
                style = getParam("Style");
            }
            return resolveData(style, resolver);
        }

        public String getStyle() {
            return resolveStringValue(getStyleData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack()
                    .getResolver(), "Style");
        }

        public LedDataSource getBeginEditingAction() {
            if (beginEditingAction == null) {
                beginEditingAction = (LedDataSource) getInstance("OnBeginEditing");
            }
            return beginEditingAction;
        }

        public LedDataSource getTextChangedAction() {
            if (textChangedAction == null) {
                textChangedAction = (LedDataSource) getInstance("OnTextFieldDidChange");
            }
            return textChangedAction;
        }

        /**
         * Runs the text-changed handler and returns its data. Callers must first check
         * getTextChangedAction for null, as afterTextChanged does.
         */
        public LedData fireTextChanged() {
            return getTextChangedAction().getData2();
        }

        public LedDataSource getEndEditingAction() {
            if (endEditingAction == null) {
                endEditingAction = (LedDataSource) getInstance("OnEndEditing");
            }
            return endEditingAction;
        }

        public LedData getReturnKeyTypeData(ValueResolver resolver) {
            if (returnKeyType == null) {
                returnKeyType = getParam("ReturnKeyType");
            }
            return resolveData(returnKeyType, resolver);
        }

        public String getReturnKeyType() {
            return resolveStringValue(getReturnKeyTypeData(getRuntime().getContextStack().getResolver()), getRuntime()
                    .getContextStack().getResolver(), "ReturnKeyType");
        }

        public LedDataSource getReturnKeyAction() {
            if (returnKeyAction == null) {
                returnKeyAction = (LedDataSource) getInstance("OnReturnKeyPressed");
            }
            return returnKeyAction;
        }

        /**
         * Each known child name maps to a single object with false as the flag, and any other name
         * gives an empty match. The object may be null when that child is absent.
         */
        @Override
        public Match getMatchFor(String name) {
            if ("Font".equals(name)) {
                return new SimpleMatch(getFont(), false);
            } else if ("OnBeginEditing".equals(name)) {
                return new SimpleMatch(getBeginEditingAction(), false);
            } else if ("OnTextFieldDidChange".equals(name)) {
                return new SimpleMatch(getTextChangedAction(), false);
            } else if ("OnEndEditing".equals(name)) {
                return new SimpleMatch(getEndEditingAction(), false);
            } else if ("OnReturnKeyPressed".equals(name)) {
                return new SimpleMatch(getReturnKeyAction(), false);
            } else {
                return SimpleMatch.empty();
            }
        }

        /**
         * Children are listed in a fixed order: Font, begin-editing, text-changed, end-editing,
         * return-key. Absent ones are skipped, so the list has between zero and five entries.
         */
        @Override
        public List<Object> getChildren() {
            List<Object> children = new ArrayList<Object>();
            if (getFont() != null) {
                children.add(getFont());
            }
            if (getBeginEditingAction() != null) {
                children.add(getBeginEditingAction());
            }
            if (getTextChangedAction() != null) {
                children.add(getTextChangedAction());
            }
            if (getEndEditingAction() != null) {
                children.add(getEndEditingAction());
            }
            if (getReturnKeyAction() != null) {
                children.add(getReturnKeyAction());
            }
            return children;
        }

        @Override
        protected View createView() {
            EditText editText = new EditText(GuiGlobals.getMainFrame().getContext());
            // actionId and the key event are ignored, so every editor action, whatever IME option
            // is set, goes to onReturnKey.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return onReturnKey();
                }
            });
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every text change, including one written by setText, opens a stack call with
                    // empty data. Only the flag argument differs: false during setText, true for
                    // user edits.
                    Context2 savedChanged = getRuntime().beginStackCall(LedData.empty(), !ignoreTextChange);
                    try {
                        if (getTextChangedAction() != null) {
                            fireTextChanged();
                        }
                    } finally {
                        // Runs in finally so the runtime stack is restored even when the handler
                        // throws.
                        getRuntime().endStackCall(savedChanged);
                    }
                }

            });
            return editText;
        }

        @Override
        public void init(PageHost parent, ViewGroup layout) {
            super.init(parent, layout);
            registerSelfListener();
        }

        @Override
        public void applyStyle() {
            // White is applied first; an explicit background color, when configured, replaces it a
            // few lines below.
            super.applyBackground(Color.WHITE);
            EditText tf = (EditText) view;
            Font.FontInstance f = getFont();
            // Requires a Font child. getFont returns null when the data has none, and this line
            // would then throw.
            tf.setTypeface(f.getTypeface());
            tf.setTextSize((float) f.getSize());
            tf.setTextColor(f.getColorInt());
            // The hint is drawn in the font color as well, so the placeholder and typed text look
            // the same.
            tf.setHint(getPlaceholderText());
            tf.setHintTextColor(f.getColorInt());
            Integer bgc = getBackgroundColorValue();
            if (bgc != null) {
                tf.setBackgroundColor(bgc);
            }
            if (!getStyle().equalsIgnoreCase("none")) {
            }
            // Content types are matched ignoring case. Password changes only the transformation
            // method, while Email, Numbers and Phone change only the raw input type.
            String cType = getContentType();
            if (cType.equalsIgnoreCase("Password")) {
                tf.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if (cType.equalsIgnoreCase("Email")) {
                tf.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (cType.equalsIgnoreCase("Numbers")) {
                tf.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (cType.equalsIgnoreCase("Phone")) {
                tf.setRawInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                // Unrecognised types, including the default "Normal", clear any password masking
                // and fall back to plain text input.
                tf.setTransformationMethod(null);
                tf.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
            // Only "Done" and "Next" set IME options; any other value leaves the view's current
            // options unchanged.
            String rkType = getReturnKeyType();
            if (rkType.equalsIgnoreCase("Done")) {
                tf.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (rkType.equalsIgnoreCase("Next")) {
                tf.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
        }

        /**
         * Runs the return-key handler in its own stack call with empty data. The stack is restored
         * in finally even when the handler throws.
         */
        boolean onReturnKey() {
            Context2 savedRet = getRuntime().beginStackCall(LedData.empty(), true);
            try {
                LedDataSource ret = getReturnKeyAction();
                if (ret != null) {
                    ret.getData2();
                } else {
                    // With no handler configured, the return key just dismisses the keyboard.
                    hideKeyboard();
                }
            } finally {
                getRuntime().endStackCall(savedRet);
            }
            // Always true, so the editor action counts as consumed in every case.
            return true;
        }

        void setText(String value) {
            EditText tf = (EditText) view;
            // The flag is set only for this write, so the watcher triggered inside setText can
            // tell it from a user edit. The finally block resets it even if setText throws.
            ignoreTextChange = true;
            try {
                tf.setText(value);
            } finally {
                ignoreTextChange = false;
            }
        }

        void focusAndShowKeyboard() {
            EditText t = (EditText) view;
            t.requestFocus();
            InputMethodManager imm = (InputMethodManager) GuiGlobals.getMainFrame().getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // API level 11 and later ask for the keyboard on this box with SHOW_IMPLICIT; older
            // levels toggle the soft input instead.
            if (Build.VERSION.SDK_INT >= 11) {
                imm.showSoftInput(t, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.toggleSoftInput(0, 0);
            }
        }

        void hideKeyboard() {
            EditText t = (EditText) view;
            // Acts only when the current focus is some EditText, which need not be this one. It
            // then clears this box's focus and hides the keyboard using this box's window token.
            if (GuiGlobals.getMessageHandler().getCurrentFocus() != null
                    && GuiGlobals.getMessageHandler().getCurrentFocus() instanceof EditText) {
                t.clearFocus();
                InputMethodManager imm = (InputMethodManager) GuiGlobals.getMainFrame().getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(t.getWindowToken(), 0);
            }
        }

        @Override
        public void onBeforeUpdate() {
        }

        @Override
        public LedData getData3() {
            // The box's value for data lookups is its current text as a string, read straight from
            // the view.
            EditText tf = (EditText) view;
            return LedData.fromObject(tf.getText().toString());
        }

        @Override
        public void onEvent(IGUIEventListener.IGUIEvenType et, Object eventData) {
            // Only DID_DISAPPEAR is handled, hiding the soft keyboard for this view's window; all
            // other events are ignored.
            if (et == IGUIEventListener.IGUIEvenType.DID_DISAPPEAR) {
                InputMethodManager imm = (InputMethodManager) GuiGlobals.getMessageHandler().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
