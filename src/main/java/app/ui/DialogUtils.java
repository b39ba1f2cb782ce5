/*
 * Gathers static helpers for the Android UI: styled MaterialDialog and platform AlertDialog
 * prompts, toasts, progress dialogs, permission requests, two list adapters, EditText input setup,
 * number and date formatting, a file copy and an FTP upload. The dialog helpers all end in
 * showCustomDialog: showSimpleDialog calls showConfirmDialog, which calls
 * showConfirmDialogWithView, which reorders the positive, negative and neutral callbacks and
 * labels into showCustomDialog's third, second and first slots. Results come back through the
 * Callback interface. Shared state lives in static fields: the tracked toast, the date formats and
 * the JSON converter, which the static initializer builds once. requestPermissions uses
 * showSimpleDialog to explain a request before asking the system.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import app.mapinfo.FtpSession;
import app.ui.selector.DeleteNotificationClickListener;
import app.ui.selector.FieldNotificationAdapter;
import app.ui.selector.SelectNotificationClickListener;
import com.sylerio.plaguemanagement.activity.ListSelectionActivity;
import com.sylerio.plaguemanagement.model.entities.FieldNotification;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.net.ftp.FTP;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class DialogUtils {

    /**
     * Holds the toast that showToast last made, so the next call can cancel it, or null when none
     * is tracked. Because the field is static, every caller and every Context shares it.
     */
    public static Toast currentToast = null;

    /**
     * Shared formats for ISO date-only text and for day/month/year display, built with the default
     * locale. displayDateFormat renders reminder dates in BaseListAdapter. SimpleDateFormat keeps
     * mutable state while it formats, so these instances need outside locking if several threads
     * use them.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Spring HTTP converter that the static initializer below assigns once, before any method of
     * the class can run.
     */
    public static HttpMessageConverter jsonConverter;

    static {
        // The mapper is built on a DefaultDeserializationContext around the standard bean
        // deserializer factory, the same parts a default ObjectMapper uses, so it reads JSON like
        // a plain mapper apart from the feature set next.
        ObjectMapper objectMapper = new ObjectMapper(null, null,
                new DefaultDeserializationContext.Impl(BeanDeserializerFactory.instance));
        // With USE_GETTERS_AS_SETTERS off, Jackson does not fill a collection or map property
        // through its getter, so such properties need a setter or a field to be read from JSON.
        objectMapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // The converter uses this configured mapper to read and to write JSON bodies.
        converter.setObjectMapper(objectMapper);
        jsonConverter = converter;
    }

    /**
     * Tints the drawable with a color resource in MULTIPLY mode, which scales each pixel's
     * channels by the color, so white parts take the color and black parts stay black. mutate()
     * gives this drawable its own state, so the filter does not reach other drawables loaded from
     * the same resource. A null drawable is ignored, and any earlier filter is cleared first.
     */
    public static void tintDrawable(Context context, Drawable drawable, int colorId) {
        Drawable wrappedDrawable = drawable;
        if (wrappedDrawable != null) {
            wrappedDrawable = wrappedDrawable.mutate();
            wrappedDrawable.clearColorFilter();
            wrappedDrawable.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Builds, shows and returns a styled MaterialDialog, or returns null without showing anything
     * when context is null or when title and message are both null. The third button is the
     * positive one and always appears, labeled OK when thirdButtonText is null. firstButtonText
     * labels the negative button and secondButtonText the neutral one, and each of these appears
     * only when its label is non-empty. Callbacks follow their buttons: thirdButtonCallback fires
     * on positive, secondButtonCallback on negative, firstButtonCallback on neutral, and each
     * receives null.
     */
    public static MaterialDialog showCustomDialog(Context context, String title, String message, final Callback thirdButtonCallback,
                                       final Callback secondButtonCallback, final Callback firstButtonCallback,
                                       String thirdButtonText, String firstButtonText, String secondButtonText,
                                       boolean cancelableOnTouchOutside, final Callback cancelCallback, View customView, final Callback onShowCallback) {

        if (context == null) {
            return null;
        }
        if (title == null && message == null) {
            return null;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        applyDialogStyle(builder);
        if (title != null) builder.title(title);
        if (message != null) builder.content(message);

        if (customView != null) {
            builder.customView(customView, true);
        }

        // The positive label is set in every case, so the dialog keeps at least one button
        // whatever the other labels are.
        builder.positiveText(thirdButtonText == null ? context.getString(R.string.alert_dialog_ok) : thirdButtonText);

        MaterialDialog.ButtonCallback onMaterialDialogListener;

        // Four listener variants cover which of the negative and neutral buttons are shown, and a
        // callback whose button is not shown is never called. For example, with firstButtonText
        // "No" and secondButtonText null, only positive and negative exist, so firstButtonCallback
        // cannot fire.
        if (firstButtonText != null && !firstButtonText.isEmpty()) {
            builder.negativeText(firstButtonText);
            if (secondButtonText != null && !secondButtonText.isEmpty()) {
                builder.neutralText(secondButtonText);
                onMaterialDialogListener = new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // The dialog is already dismissed when the callback runs, so the callback
                        // can open a new dialog without closing this one itself.
                        dialog.dismiss();

                        if (firstButtonCallback != null) {
                            firstButtonCallback.onHandle(null);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        if (secondButtonCallback != null) {
                            secondButtonCallback.onHandle(null);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        if (thirdButtonCallback != null) {
                            thirdButtonCallback.onHandle(null);
                        }
                    }
                };
            } else {
                // First button only
                onMaterialDialogListener = new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();

                        if (secondButtonCallback != null) {
                            secondButtonCallback.onHandle(null);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        if (thirdButtonCallback != null) {
                            thirdButtonCallback.onHandle(null);
                        }
                    }
                };
            }
        } else if (secondButtonText != null && !secondButtonText.isEmpty()) {
            builder.neutralText(secondButtonText);
            onMaterialDialogListener = new MaterialDialog.ButtonCallback() {

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.dismiss();

                    if (firstButtonCallback != null) {
                        firstButtonCallback.onHandle(null);
                    }
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    if (thirdButtonCallback != null) {
                        thirdButtonCallback.onHandle(null);
                    }
                }
            };
        } else {
            // Third button only
            onMaterialDialogListener = new MaterialDialog.ButtonCallback() {

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    if (thirdButtonCallback != null) {
                        thirdButtonCallback.onHandle(null);
                    }
                }
            };
        }

        // The listener is attached before build so that the built dialog routes button clicks
        // through it.
        builder.callback(onMaterialDialogListener);

        final MaterialDialog materialDialog = builder.build();
        // This flag controls only outside touches. Cancelling by either route runs whichever
        // cancel listener is chosen below.
        materialDialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);

        // Cancelling goes to cancelCallback when one is given. Otherwise it falls back to the
        // negative button's callback, so backing out acts like pressing the negative button. With
        // neither callback, cancelling just closes the dialog.
        if (cancelCallback != null) {
            materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelCallback.onHandle(null);
                }
            });
        } else if (secondButtonCallback != null) {
            materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    secondButtonCallback.onHandle(null);
                }
            });
        }

        // Unlike the button callbacks, the show callback receives the MaterialDialog itself, so it
        // can reach the dialog's views once they exist.
        if (onShowCallback != null) {
            materialDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    onShowCallback.onHandle(materialDialog);
                }
            });
        }

        // The dialog is shown here, so callers get back one that is already visible.
        materialDialog.show();

        return materialDialog;
    }

    /**
     * Works like tintDrawable, but the caller picks the blend mode. For example, SRC_IN replaces
     * the drawable's colors and keeps its alpha.
     */
    public static void tintDrawableWithMode(Context context, Drawable drawable, int colorId, PorterDuff.Mode mode) {
        Drawable wrappedDrawable = drawable;
        if (wrappedDrawable != null) {
            wrappedDrawable = wrappedDrawable.mutate();
            wrappedDrawable.clearColorFilter();
            wrappedDrawable.setColorFilter(context.getResources().getColor(colorId), mode);
        }
    }

    /**
     * Applies the app's dialog colors to a builder. It must run before build() to take effect, and
     * showCustomDialog and showMessageDialog call it before they set content. All three buttons
     * share one text color state list and use the dialog background color as their selector, so
     * the buttons blend into the background.
     */
    public static void applyDialogStyle(MaterialDialog.Builder builder) {
        Context context = builder.getContext();
        builder.backgroundColor(ContextCompat.getColor(context, R.color.default_dialog_background_color));
        builder.titleColor(ContextCompat.getColor(context, R.color.default_dialog_title_color));
        builder.contentColor(ContextCompat.getColor(context, R.color.default_dialog_content_color));
        // The library's DialogUtils is named in full because this class has the same simple name.
        builder.positiveColor(com.afollestad.materialdialogs.util.DialogUtils.getActionTextColorStateList(context, R.color.dialog_button_text_selector));
        builder.negativeColor(com.afollestad.materialdialogs.util.DialogUtils.getActionTextColorStateList(context, R.color.dialog_button_text_selector));
        builder.neutralColor(com.afollestad.materialdialogs.util.DialogUtils.getActionTextColorStateList(context, R.color.dialog_button_text_selector));
        builder.btnSelector(R.color.default_dialog_background_color, DialogAction.POSITIVE);
        builder.btnSelector(R.color.default_dialog_background_color, DialogAction.NEUTRAL);
        builder.btnSelector(R.color.default_dialog_background_color, DialogAction.NEGATIVE);
    }

    /**
     * Reports whether the user allows this app's notifications at all, without checking any single
     * channel. On O and later a missing NotificationManager counts as disabled. Earlier versions
     * ask NotificationManagerCompat.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.areNotificationsEnabled();
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }

    /**
     * Serializes the entity to indented JSON with a fresh default ObjectMapper, not the configured
     * one inside jsonConverter. Returns null when Jackson cannot serialize the entity.
     */
    public static String toJson(Object entity) {
        String jsonEntity = null;
        try {
            jsonEntity = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(entity);
            Log.e("Utils", ">> Entity sent: ");
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return jsonEntity;
    }

    /**
     * Channels exist only from Android O. From O on, the result is true only when the app-level
     * switch is on, a channel with that id exists, and its importance is above NONE, and a null or
     * empty id gives false. Before O the result covers the whole app and channelId is ignored.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(channelId)) {
                return false;
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                return false;
            }
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }


    /**
     * Shows a one-button informational dialog styled like the others. It returns nothing, so the
     * caller cannot dismiss it later. Returns early on a null context or when title and message
     * are both null, and touches outside do not close it.
     */
    public static void showMessageDialog(Context context, String title, CharSequence message) {
        if (context == null) {
            return;
        }
        if (title == null && message == null) {
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        applyDialogStyle(builder);
        if (title != null) builder.title(title);
        if (message != null) builder.content(message);

        builder.positiveText(context.getString(R.string.alert_dialog_ok));
        builder.callback(new DismissingCallback(null));

        final MaterialDialog materialDialog = builder.build();
        materialDialog.setCanceledOnTouchOutside(false);

        materialDialog.show();
    }

    /**
     * Single-method result hook used by every dialog and permission helper here. The argument
     * depends on the caller: null from the button and cancel events of showCustomDialog and from
     * createAlertDialog's buttons, the MaterialDialog from showCustomDialog's show event, and the
     * DialogInterface from createAlertDialog's show and cancel events.
     */
    public interface Callback {
        public void onHandle(Object result);
    }

    /**
     * Adapter for rows that each hold one radio button or check box. It tracks how many buttons
     * are checked and, for single selection, which holder and position hold the check. Subclasses
     * fill rows in bindView, which must also store the row position as an Integer tag under
     * list_adapter_position_key on both the row view and its button, because the listeners below
     * cast that tag and getView never sets it. isItemSelectable gates row clicks.
     */
    abstract public static class SelectableListAdapter<T> extends BaseAdapter {
        public Context context;

        /**
         * Count of checked buttons as reported by change events, kept between 0 and items.size().
         * It is never recomputed from the data, so any setChecked call in bindView that changes a
         * button's state fires the listener and moves this count as well.
         */
        public int selectedCount = 0;

        public boolean multiSelect = false;

        /**
         * Holder whose button was last checked, or null after that button was unchecked. It is
         * used to clear the old check when multiSelect is false.
         */
        public RowViewHolder selectedHolder = null;
        public boolean showSubname = true;

        /**
         * Position of the last checked row, or -1 when the last change was an uncheck.
         */
        public int selectedPosition = -1;

        public List<T> items;

        public abstract boolean isItemSelectable(int position);
        public abstract void bindView(View view, int position);
        public abstract void onItemSelected(Integer selectedPosition);

        /**
         * Defaults to multiple selection, a visible subname and radio buttons.
         */
        public SelectableListAdapter(Context context2, List<T> arrl) {
            this(context2, arrl, true);
        }
        /**
         * Keeps showSubname and useRadio on.
         */
        public SelectableListAdapter(Context context2, List<T> arrl, boolean multiSelect) {
            this(context2, arrl, multiSelect, true, true);
        }
        public SelectableListAdapter(Context context2, List<T> arrl, boolean multiSelect, boolean showSubname, boolean useRadio) {
            this.context = context2;
            this.items = arrl;
            this.multiSelect = multiSelect;
            this.showSubname = showSubname;
            this.useRadio = useRadio;
        }

        /**
         * A null list counts as empty, so the list view shows no rows instead of failing.
         */
        public int getCount() {
            if (this.items != null) {
                return this.items.size();
            }
            return 0;
        }

        public T getItem(int n) {
            // Unlike getCount, this needs a non-null list and a position inside it.
            return this.items.get(n);
        }

        /**
         * Row ids are the positions themselves, so an item's id changes when items are inserted or
         * removed before it.
         */
        public long getItemId(int n) {
            return (long)n;
        }
        /**
         * Chooses the row layout and the button kind. It is read only when a row is first
         * inflated, so a later change affects only rows inflated after it.
         */
        public boolean useRadio = true;

        /**
         * Inflates a row only when there is no view to recycle, wiring its holder and listeners
         * once, then lets bindView fill the row on every call. Recycled rows keep their first
         * listeners, which read the position from tags, so bindView must refresh those tags each
         * time.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            View ret;
            ret = view;
            if (view == null) {
                ret = View.inflate(this.context, this.useRadio ? R.layout.list_radio_element_row : R.layout.list_check_element_row, null);
                RowViewHolder holder = new RowViewHolder();
                holder.nameView = (TextView)ret.findViewById(R.id.list_row_name);
                holder.subnameView = (TextView)ret.findViewById(R.id.list_row_subname);
                holder.customContainer = (ViewGroup)ret.findViewById(R.id.list_row_custom_view);
                // The subname view is only ever made visible here, never hidden, so with
                // showSubname false it keeps the visibility the layout gives it.
                if (this.showSubname && holder.subnameView != null) {
                    holder.subnameView.setVisibility(View.VISIBLE);
                }
                if (this.useRadio) {
                    holder.radioButton = (RadioButton) ret.findViewById(R.id.list_row_radio);
                    holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            if (checked) {
                                // The increment is capped at items.size() and the decrement stops
                                // at 0, so the count stays in that range even when events repeat.
                                if (SelectableListAdapter.this.selectedCount < SelectableListAdapter.this.items.size()) {
                                    ++SelectableListAdapter.this.selectedCount;
                                }
                            } else if (SelectableListAdapter.this.selectedCount > 0) {
                                --SelectableListAdapter.this.selectedCount;
                            }
                            // Unchecks the previously selected row when a different row is checked
                            // with multiSelect false. This only happens if that row still holds
                            // the selected position, so a recycled holder now showing another item
                            // is left alone.
                            if (checked && SelectableListAdapter.this.selectedHolder != null && !SelectableListAdapter.this.multiSelect &&
                                    SelectableListAdapter.this.selectedHolder != holder && SelectableListAdapter.this.selectedHolder.radioButton.isChecked()) {
                                // Example: row 2 is checked, so selectedPosition is 2, and the
                                // user checks row 5. The holder for row 2 still carries tag 2, so
                                // its button is unchecked and onItemSelected(2) reports the
                                // change. Unchecking re-enters this listener, which decrements the
                                // count and resets selectedHolder and selectedPosition to null and
                                // -1.
                                int previousPosition = (Integer) SelectableListAdapter.this.selectedHolder.radioButton.getTag(R.id.list_adapter_position_key);
                                if (SelectableListAdapter.this.selectedPosition == previousPosition) {
                                    SelectableListAdapter.this.selectedHolder.radioButton.setChecked(false);
                                    SelectableListAdapter.this.onItemSelected(previousPosition);
                                }
                            }
                            // This runs after the old row has been cleared, so it overwrites the
                            // nested reset to null and -1 with the row that was just checked.
                            SelectableListAdapter.this.selectedHolder = checked ? holder : null;
                            int n = (Integer) compoundButton.getTag(R.id.list_adapter_position_key);
                            SelectableListAdapter.this.selectedPosition = checked ? n : -1;
                        }
                    });
                } else {
                    // The check box branch keeps the same count and single-selection bookkeeping
                    // as the radio branch.
                    holder.checkBox = (CheckBox)ret.findViewById(R.id.list_row_check);
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            if (checked) {
                                if (SelectableListAdapter.this.selectedCount < SelectableListAdapter.this.items.size()) {
                                    ++SelectableListAdapter.this.selectedCount;
                                }
                            } else if (SelectableListAdapter.this.selectedCount > 0) {
                                --SelectableListAdapter.this.selectedCount;
                            }
                            if (checked && SelectableListAdapter.this.selectedHolder != null && !SelectableListAdapter.this.multiSelect &&
                                    SelectableListAdapter.this.selectedHolder != holder && SelectableListAdapter.this.selectedHolder.checkBox.isChecked()) {
                                int previousPosition = (Integer) SelectableListAdapter.this.selectedHolder.checkBox.getTag(R.id.list_adapter_position_key);
                                if (SelectableListAdapter.this.selectedPosition == previousPosition) {
                                    SelectableListAdapter.this.selectedHolder.checkBox.setChecked(false);
                                    SelectableListAdapter.this.onItemSelected(previousPosition);
                                }
                            }
                            SelectableListAdapter.this.selectedHolder = checked ? holder : null;
                            int n = (Integer) compoundButton.getTag(R.id.list_adapter_position_key);
                            SelectableListAdapter.this.selectedPosition = checked ? n : -1;
                        }
                    });
                }
                // A click anywhere on the row toggles its button, which fires the change listener
                // above, and then reports the row through onItemSelected. Clicks on rows for which
                // isItemSelectable returns false are ignored.
                ret.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RowViewHolder holder = (RowViewHolder) view.getTag(R.id.list_adapter_holder_key);
                        if (holder != null) {
                            // The tag is cast to Integer and unboxed with no null check, so
                            // bindView must have set the row's position tag before any click.
                            Integer position = (Integer) view.getTag(R.id.list_adapter_position_key);
                            if (!SelectableListAdapter.this.isItemSelectable(position)) {
                                return;
                            }
                            boolean checked;
                            if (SelectableListAdapter.this.useRadio) {
                                checked = !holder.radioButton.isChecked();
                                holder.radioButton.setChecked(checked);
                            } else {
                                checked = !holder.checkBox.isChecked();
                                holder.checkBox.setChecked(checked);
                            }
                            SelectableListAdapter.this.onItemSelected(position);
                        }
                    }
                });
                // The holder is stored under its own key, so the view's plain tag stays free for
                // subclasses.
                ret.setTag(R.id.list_adapter_holder_key, holder);
            }
            // Runs for new and recycled rows alike.
            bindView(ret, position);
            return ret;
        }
    }

    /**
     * Caches a row's child views so bindView can set them without searching again. Only one of
     * radioButton and checkBox is filled, to match useRadio, and subnameView or customContainer
     * may be null when the layout lacks them.
     */
    public static class RowViewHolder {
        public TextView nameView;
        public TextView subnameView;
        public RadioButton radioButton;
        public CheckBox checkBox;
        public ViewGroup customContainer;
    }

    /**
     * This base adapter only works when the instance is a
     * FieldNotificationAdapter whose items are FieldNotification.
     * getCustomView casts this and each item unconditionally.
     */
    abstract public static class BaseListAdapter<T> extends BaseAdapter {
        public Context context;
        public List<T> items;

        /**
         * Builds a row once per new view and caches its date text and two image buttons as tags
         * keyed by their own view ids. On every call it fills the name, subname and reminder date
         * for the item at this position. It also writes the position into both buttons under
         * item_pos, so after recycling they carry the row's current position.
         */
        View getCustomView(int position, View convertView) {
            FieldNotificationAdapter adapter = (FieldNotificationAdapter)this;
            if (convertView == null) {
                // Whether the row gets the selection look depends on the activity being in SELECT
                // mode, and this is decided only when the row is created.
                ListSelectionActivity.ListRowView listRowView = new ListSelectionActivity.ListRowView(adapter.context, adapter.activity.selectionMode == ListSelectionActivity.SelectionMode.SELECT, R.layout.field_notification_selection_list_radio_element_row);
                listRowView.setTag(R.id.list_row_text_date, listRowView.findViewById(R.id.list_row_text_date));
                ImageView deleteButton = (ImageView)listRowView.findViewById(R.id.remove_button);
                deleteButton.setOnClickListener(new DeleteNotificationClickListener(adapter));
                listRowView.setTag(R.id.remove_button, deleteButton);
                ImageView editButton = (ImageView)listRowView.findViewById(R.id.point_button);
                editButton.setOnClickListener(new SelectNotificationClickListener(adapter));
                listRowView.setTag(R.id.point_button, editButton);
                convertView = listRowView;
            }
            ListSelectionActivity.ListRowView listRowView = (ListSelectionActivity.ListRowView)convertView;
            FieldNotification item = adapter.items.get(position);
            listRowView.setName(adapter.activity.getPlotName(item));
            String subname = adapter.activity.getSubname(item);
            listRowView.setSubname(subname);
            TextView textView = (TextView)listRowView.getTag(R.id.list_row_text_date);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                // The date is rendered as day/month/year through the shared displayDateFormat and
                // inserted into the reminder_date_text format string.
                String notificationDateLabel = String.format(adapter.activity.getString(R.string.reminder_date_text), DialogUtils.displayDateFormat.format(item.notificationDate));
                textView.setText(notificationDateLabel);
            }
            ImageView deleteButton = (ImageView)listRowView.getTag(R.id.remove_button);
            deleteButton.setTag(R.id.item_pos, Integer.valueOf(position));
            ImageView selectButton = (ImageView)listRowView.getTag(R.id.point_button);
            selectButton.setTag(R.id.item_pos, Integer.valueOf(position));
            listRowView.setItemPosition(position);
            return convertView;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            return getCustomView(position, view);
        }

        public BaseListAdapter(Context context2, List<T> arrl) {
            this.context = context2;
            this.items = arrl;
        }

        /**
         * A null list counts as empty.
         */
        public int getCount() {
            if (this.items != null) {
                return this.items.size();
            }
            return 0;
        }

        public T getItem(int n) {
            return this.items.get(n);
        }

        public long getItemId(int n) {
            return (long)n;
        }

        /**
         * Returns the adapter's own list object, so changes made through it appear in the rows
         * after notifyDataSetChanged.
         */
        public List<T> getItems() {
            return this.items;
        }

    }

    /**
     * Holds a title and a message with selected and visible flags. The two-argument constructor
     * starts the item unselected and visible.
     */
    public static class LabeledText {
        public String title;
        public String message;
        public boolean selected = false;
        public boolean visible = true;

        public LabeledText(String title, String message) {
            this(title, message, false, true);
        }

        public LabeledText(String title, String message, boolean selected, boolean visible) {
            this.title = title;
            this.message = message;
            this.selected = selected;
            this.visible = visible;
        }
    }

    /**
     * Resolves the string and shows it as a short toast. Unlike showAlertRes, this needs a
     * non-null context, because getString runs before any check.
     */
    public static void showToastRes(Context context, int messageResId) {

        showToast(context, context.getString(messageResId), null);
    }

    /**
     * Does nothing on a null context. Any exception, such as an unknown resource id, is swallowed,
     * so a failure shows nothing and reports nothing.
     */
    public static void showAlertRes(Context context, int titleResId, int messageResId) {
        if (context != null) {
            try {
                showAlert(context, context.getString(titleResId), context.getString(messageResId));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Keeps at most one toast tracked: any previous toast is cancelled before the new one is made,
     * and a null message only cancels. A null duration means Toast.LENGTH_SHORT. Failures are
     * printed and not rethrown.
     */
    public static void showToast(Context context, String message, Integer duration) {
        int toastDuration = (duration != null ? duration : Toast.LENGTH_SHORT);
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        if (message != null) {
            try {
                currentToast = Toast.makeText(context, message, toastDuration);
                currentToast.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows a platform AlertDialog with the app theme and a single OK button that cancels the
     * dialog. On a null context, or if any step throws, nothing is shown.
     */
    public static void showAlert(Context context, String title, String message) {
        if (context != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, getAlertDialogThemeResource());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.create().show();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Uploads localFile to destination on an FTP server in passive mode and binary type. Returns
     * storeFile's result, or false when connect fails or any IOException occurs. Binary type sends
     * the bytes unchanged, whereas ASCII mode could rewrite line endings.
     */
    public static boolean uploadFile(String ftpHost, Integer ftpPort, String user, String password, String localFile, String destination) {
        boolean result = true;
        File outFile = new File(localFile);
        FtpSession ftpSession = new FtpSession(ftpHost, ftpPort, user, password);
        try {
            if (ftpSession.connect()) {
                // In passive mode the client opens the data connection itself, which works when
                // the server cannot connect back to the device.
                ftpSession.client.enterLocalPassiveMode();
                ftpSession.client.setFileType(FTP.BINARY_FILE_TYPE);
                FileInputStream in = new FileInputStream(outFile);
                result = ftpSession.client.storeFile(destination, in);
                in.close();
                ftpSession.client.logout();
                ftpSession.client.disconnect();
            } else {
                result = false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Removes any color filter from the drawable, mutating it first so the change stays on this
     * drawable. A null drawable is ignored.
     */
    public static void clearTint(Drawable drawable) {
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.clearColorFilter();
        }
    }

    /**
     * Returns the current year from the default calendar as a decimal string, or null if reading
     * the calendar throws.
     */
    public static String getCurrentYear() {
        try {
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Smoothly scrolls so that the view's bottom edge plus an optional pixel offset becomes the
     * scroll y. For example, a bottom of 800 with an offset of -100 scrolls to y 700. The work is
     * posted so it runs after the pending layout pass, which lets getBottom reflect the laid-out
     * position. getBottom is measured within the view's parent.
     */
    public static void scrollToView(final ScrollView scrollView, final View view, final Integer offsetOrNull) {
        if (scrollView != null) {
            if (view == null) {
                return;
            }

            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    view.getBottom();
                    scrollView.smoothScrollTo(0, view.getBottom() +
                            (offsetOrNull != null ? offsetOrNull :
                             0));
                }
            });
        }
    }

    /**
     * Picks one of two sizes depending on whether the field is empty when called. The sizes are in
     * sp, since setTextSize(float) uses sp. It does not watch later edits, so it must be called
     * again after edits to follow them.
     */
    public static void setAdaptiveTextSize(EditText editText, float textSizeWhenEmpty, float textSizeWhenNotEmpty) {
        if (editText != null) {
            Editable editableText = editText.getText();
            if (editableText.length() == 0) {
                editText.setTextSize(textSizeWhenEmpty);
            } else {
                editText.setTextSize(textSizeWhenNotEmpty);
            }
        }
    }

    /**
     * Allows whole numbers with an optional minus sign. Select-all on focus lets the first
     * keystroke replace the old value.
     */
    public static void setSignedIntegerInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSelectAllOnFocus(true);
    }

    /**
     * Decimal input on a visible-password keyboard, which takes both "." and "," as the separator.
     */
    public static void setPasswordInput(EditText editText) {
        // The digit listener limits typed characters to digits, dot, comma and minus.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        // setRawInputType changes only the keyboard type and keeps the key listener above, whereas
        // setInputType would replace that listener.
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setSelectAllOnFocus(true);
    }

    /**
     * Requests a signed decimal keyboard and selects all text on focus, so typing replaces the old
     * value.
     */
    public static void setNumericInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSelectAllOnFocus(true);
    }

    /**
     * Switches focus, clicks, long clicks and the cursor together. For an EditText the background
     * is set to transparent on every call, whether readOnly is true or false, and nothing here
     * restores the earlier background.
     */
    public static void setTextViewReadOnly(TextView textView, boolean readOnly) {
        textView.setFocusable(!readOnly);
        textView.setFocusableInTouchMode(!readOnly);
        textView.setClickable(!readOnly);
        textView.setLongClickable(!readOnly);
        textView.setCursorVisible(!readOnly);
        if (textView instanceof EditText) {
            // setBackground exists from API 16 (JELLY_BEAN). Older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textView.setBackground(new ColorDrawable(textView.getContext().getResources().getColor(android.R.color.transparent)));
            } else {
                textView.setBackgroundDrawable(new ColorDrawable(textView.getContext().getResources().getColor(android.R.color.transparent)));
            }
        }
    }

    /**
     * Converts each dp value with the display density and truncates toward zero. For example, at
     * density 1.5, 3 dp is 4.5 px and becomes 4. The result is a new array of the same length.
     */
    public static int[] dpToPxInts(int[] dpValues, Context context) {
        Resources r = context.getResources();
        int[] pixelValues = new int[dpValues.length];
        for(int i = 0; i < dpValues.length; ++i) {
            pixelValues[i] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValues[i], r.getDisplayMetrics());
        }
        return pixelValues;
    }

    /**
     * Converts each dp value with the display density into a new array of the same length.
     */
    public static float[] dpToPxFloats(float[] dpValues, Context context) {
        Resources r = context.getResources();
        float[] pixelValues = new float[dpValues.length];
        for(int i = 0; i < dpValues.length; ++i) {
            pixelValues[i] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValues[i], r.getDisplayMetrics());
        }
        return pixelValues;
    }

    /**
     * True for the large and xlarge screen size classes, because those constants compare higher
     * than small and normal once the size bits are masked out.
     */
    public static boolean isTablet(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * True only when the text view uses a non-marquee ellipsize mode and at least one laid-out
     * line has ellipsized characters. getLayout is null before the first layout, so the answer is
     * false until the view has been measured.
     */
    public static boolean isEllipsized(TextView textView) {
        boolean isEllipsized;
        if (textView != null) {
            TextUtils.TruncateAt ellipsize = textView.getEllipsize();
            if (ellipsize != null && !TextUtils.TruncateAt.MARQUEE.equals(ellipsize)) {
                Layout layout = textView.getLayout();
                if (layout != null) {
                    isEllipsized = false;
                    // The loop condition assigns isEllipsized and stops at the first line with a
                    // positive ellipsis count. With zero lines the loop never runs and the result
                    // stays false.
                    for (int line =0, total = layout.getLineCount(); line < total && !(isEllipsized = layout.getEllipsisCount(line) > 0); ++line) {
                    }
                    return isEllipsized;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies sourceDir/sourceFileName to destDir/destFileName, creating destDir and its parents
     * when missing. An existing destination file is truncated and overwritten. Returns true only
     * after every byte is written and both streams are closed; any failure prints a trace and
     * returns false.
     */
    public static boolean copyFile(Context context, String sourceDir, String sourceFileName, String destDir, String destFileName) {

        try {

            File newdir = new File(destDir);
            if(!newdir.exists()){
                newdir.mkdirs();
            }

            InputStream in = new FileInputStream(sourceDir + File.separator + sourceFileName);

            OutputStream out = new FileOutputStream(destDir + File.separator + destFileName);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            // read returns -1 at end of file. Writing only len bytes keeps a short final read from
            // copying stale bytes left in the buffer.
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        }
        catch(FileNotFoundException ex){
            ex.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Image getter for Html.fromHtml that ignores each img source and returns the app's generic
     * image-file icon, so every inline image shows that icon instead.
     */
    public static class ResourceImageGetter implements Html.ImageGetter {
        public Context context;

        public ResourceImageGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            // Context.getDrawable exists from API 21. Earlier versions use the Resources call.
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = context.getDrawable(R.drawable.ic_image_file);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.ic_image_file);
            }
            // 0,0 is left, top coordinate
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The bounds set above give the icon its intrinsic size inside the text. A drawable
            // with empty bounds would take no space.
            return drawable;
        }
    }

    /**
     * True when every listed permission is granted, stopping at the first one that is not. A null
     * or empty array gives true.
     */
    public static boolean arePermissionsGranted(Activity activity, String[] permissions) {
        boolean permissionNotGranted = false;
        if (permissions != null) {
            for (String permission : permissions) {
                permissionNotGranted = ContextCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED;
                if (permissionNotGranted) {
                    break;
                }
            }
        }
        return !permissionNotGranted;
    }

    /**
     * Runs grantedCallback at once when every permission is already held. Otherwise, if the system
     * says any of them needs a rationale, it first shows a grant/deny dialog whose grant button
     * starts the system request; if none does, it requests straight away. The system's answer
     * arrives in the activity's onRequestPermissionsResult with requestCode, not through
     * grantedCallback, which fires only on the already-granted path. permissions must be non-null.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, String rationale, String rationaleMessage, final Callback grantedCallback, final Callback deniedCallback) {
        boolean permissionNotGranted = false;

        for (String permission : permissions) {
            permissionNotGranted = ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED;
            if (permissionNotGranted) {
                break;
            }
        }

        if (permissionNotGranted) {
            boolean explain = false;
            for (String permission : permissions) {
                explain = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (explain) {
                    break;
                }
            }

            // shouldShowRequestPermissionRationale is false on a first request and after the user
            // chose not to be asked again, so those cases skip the dialog and go straight to the
            // system request.
            if (explain) {
                if (rationale == null) {
                    rationale = activity.getString(R.string.dialog_permission_needed_title);
                }
                // The default message lists each permission on its own line. For example,
                // permissions A and B append "\n-A\n-B" to the base text.
                if (rationaleMessage == null) {
                    rationaleMessage = activity.getString(R.string.dialog_permission_needed_message);
                    for (String permission : permissions) {
                        rationaleMessage += "\n-" + permission;
                    }
                }

                // Through showSimpleDialog, the grant label becomes the positive button and the
                // deny label the negative one. No cancel callback is passed, so backing out of the
                // dialog also runs deniedCallback.
                showSimpleDialog(activity, rationale, rationaleMessage, new Callback() {
                    @Override
                    public void onHandle(Object object) {
                        ActivityCompat.requestPermissions(activity,
                                permissions,
                                requestCode);
                    }
                }, deniedCallback, activity.getString(R.string.alert_dialog_button_grant_permission), activity.getString(R.string.alert_dialog_deny_permission));
            } else {
                ActivityCompat.requestPermissions(activity,
                        permissions,
                        requestCode);
            }
        } else {
            if (grantedCallback != null) {
                grantedCallback.onHandle(null);
            }
        }
    }


    /**
     * Two-button confirmation: accept is positive and cancel is negative, with no neutral button,
     * and touches outside do not cancel. cancelCallback is passed as the negative callback, so
     * through showCustomDialog's fallback a back-key cancel runs it too.
     */
    public static MaterialDialog showSimpleDialog(Context context, String title, String message, Callback successCallback, Callback cancelCallback, String acceptButtonText, String cancelButtonText) {

        return DialogUtils.showConfirmDialog(context,
                title,
                message,
                successCallback,
                cancelCallback,
                null,
                acceptButtonText,
                cancelButtonText,
                null,
                false,
                null);
    }

    /**
     * Same as showConfirmDialogWithView with no custom view.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, final Callback positiveCallback, final Callback negativeCallback, final Callback neutralCallback, String positiveButtonTextOrNull, String negativeButtonTextOrNull, String neutralButtonTextOrNull, boolean cancelableOnTouchOutside, final Callback cancelCallback) {

        return showConfirmDialogWithView(context, title, message, positiveCallback, negativeCallback, neutralCallback, positiveButtonTextOrNull, negativeButtonTextOrNull, neutralButtonTextOrNull, cancelableOnTouchOutside, cancelCallback, null);
    }

    /**
     * Passes its arguments to showCustomDialog in that method's order. The positive callback and
     * text fill the third slots, the negative callback and text fill the second callback and first
     * text, and the neutral ones fill the first callback and second text. This matches how
     * showCustomDialog wires them to buttons. No show callback is passed.
     */
    public static MaterialDialog showConfirmDialogWithView(Context context, String title, String message, Callback positiveCallback, Callback negativeCallback, Callback neutralCallback, String positiveButtonText, String negativeButtonText, String neutralButtonText, boolean cancelableOnTouchOutside, Callback cancelCallback, View customView) {
        return showCustomDialog(context, title, message, positiveCallback, negativeCallback, neutralCallback, positiveButtonText, negativeButtonText, neutralButtonText, cancelableOnTouchOutside, cancelCallback, customView, null);
    }

    /**
     * Bolds s from the first occurrence of pattern through the end, and a null or empty pattern
     * bolds the whole string. Example: s "Total: 15 kg" with pattern "15" gives pos 7, so "15 kg"
     * is bold. EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the span unbolded.
     */
    public static SpannableStringBuilder buildBoldText(String s, String pattern) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(s);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
        int pos = pattern == null || pattern.isEmpty() ? 0 : s.indexOf(pattern);
        spannableStringBuilder.setSpan(b, pos,spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }


    /**
     * Creates and shows a themed progress dialog. Returns null when context is null or anything
     * fails, including when createProgressDialog returns null.
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
        if (context == null) {
            return null;
        }
        try {
            ProgressDialog progressDialog = createProgressDialog(context, title, message, indeterminate, cancelable);
            progressDialog.show();
            return progressDialog;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the dialog without showing it, so callers can adjust it before show(). Returns null
     * on a null context or if construction throws.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean indeterminate, boolean cancelable) {

        if (context == null) {
            return null;
        }
        try {
            ProgressDialog progressDialog = new ProgressDialog(context, getAlertDialogThemeResource());
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(indeterminate);
            progressDialog.setCancelable(cancelable);
            return progressDialog;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Platform-dialog counterpart of showCustomDialog: shows and returns an AlertDialog, or null
     * when context is null or any step throws. Here each button appears only when its label is
     * non-null, and its callback runs before the dismiss and receives null. Cancel and show
     * callbacks receive the DialogInterface, and a cancel never falls back to the negative
     * callback.
     */
    public static AlertDialog createAlertDialog(Context context, String title,
                                                String message, final Callback positiveCallback, final Callback negativeCallback,
                                                final Callback neutralCallback, String positiveButtonTextOrNull,
                                                String negativeButtonTextOrNull, String neutralButtonTextOrNull,
                                                boolean cancelableOnTouchOutside, final Callback cancelCallback,
                                                View customView, final Callback showCallback) {

        if (context == null) {
            return null;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, getAlertDialogThemeResource());
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }

            if (customView != null) {
                builder.setView(customView);
            }

            if (positiveButtonTextOrNull != null) {
                builder.setPositiveButton(positiveButtonTextOrNull, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (positiveCallback != null) {
                            positiveCallback.onHandle(null);
                        }
                        dialog.dismiss();
                    }
                });
            }

            if (negativeButtonTextOrNull != null) {
                builder.setNegativeButton(negativeButtonTextOrNull, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (negativeCallback != null) {
                            negativeCallback.onHandle(null);
                        }
                        dialog.dismiss();
                    }
                });
            }

            if (neutralButtonTextOrNull != null) {
                builder.setNeutralButton(neutralButtonTextOrNull, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (neutralCallback != null) {
                            neutralCallback.onHandle(null);
                        }
                        dialog.dismiss();
                    }
                });
            }


            // With no label given at all, a single OK button that only dismisses is added, so the
            // dialog still has a button that closes it.
            if (positiveButtonTextOrNull == null && negativeButtonTextOrNull == null && neutralButtonTextOrNull == null) {
                builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }

            AlertDialog alertDialog = builder.create();

            if (showCallback != null) {
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface di) {
                        showCallback.onHandle(di);
                    }
                });
            }

            if (cancelCallback != null) {
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        cancelCallback.onHandle(arg0);
                    }
                });
            }
            // This flag governs only outside touches. The back key can still cancel the dialog,
            // and that reaches cancelCallback.
            alertDialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);

            alertDialog.show();
            return alertDialog;
        } catch (Exception ignored) {}
        return null;
    }


    /**
     * Formats with the given number of decimals, or two when decimals is null, zero or negative,
     * then turns any comma from the default locale into a dot. Example: 3.14159 with 3 gives
     * "3.142", and under a comma locale "3,142" also becomes "3.142".
     */
    public static String formatDecimal(Double decimal, Integer decimals) {
        String format = decimals != null && decimals > 0 ? "%." + decimals + "f" : "%.2f";
        return String.format(Locale.getDefault(), format, decimal).replaceAll(",",".");
    }

    /**
     * Rounds half up at the given scale through BigDecimal and rejects negative scales. new
     * BigDecimal(double) keeps the exact binary value, so 2.675, which is stored just below
     * itself, rounds to 2.67 rather than 2.68, while 2.5 at scale 0 gives 3.0.
     */
    public static double roundHalfUp(double d, int decimals) {
        if (decimals < 0) {
            throw new IllegalArgumentException();
        }

        return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Both branches choose the same style, so every SDK level gets
     * Theme_PlagueManagement_AlertDialog. The result is passed as the theme to AlertDialog.Builder
     * and ProgressDialog.
     */
    public static Integer getAlertDialogThemeResource() {
        int alertDialogThemeRes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogThemeRes = R.style.Theme_PlagueManagement_AlertDialog;
        } else {
            alertDialogThemeRes = R.style.Theme_PlagueManagement_AlertDialog;
        }

        return alertDialogThemeRes;
    }

    /**
     * True when the active network is connected or still connecting. A missing service or no
     * active network gives false. It does not check that the network actually reaches the
     * internet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    /**
     * Repairs decimal text: it keeps only the first dot when several appear, puts 0 before a
     * leading dot or empty text, and appends 0 after a trailing dot. Null is returned unchanged.
     * Examples: "1.2.3" becomes "1.23", ".5" becomes "0.5", "3." becomes "3.0" and "" becomes "0".
     */
    public static String normalizeDecimal(String string) {
        if (string != null) {
            // split drops trailing empty pieces, so "." yields no pieces, skips the join, and ends
            // as "0.0" through the two fixes below.
            String[] components = string.split("\\.");
            boolean multiPoint = components.length > 2;
            if (multiPoint) {
                StringBuilder stringBuilder = new StringBuilder();
                int i = 0;
                for (String component : components) {
                    stringBuilder.append(component);
                    // Only the first piece gets a dot after it; the remaining pieces are joined
                    // directly.
                    if (i++ == 0) {
                        stringBuilder.append(".");
                    }
                }

                string = stringBuilder.toString();
            }
            if (string.startsWith(".") || string.length() == 0) string = "0" + string;
            if (string.endsWith(".")) string = string + "0";
        }
        return string;
    }

    public interface ItemEventListener {
        void accept(Object element, long elementId);
    }

    // Always returns false
    public static boolean getRandomBoolean() {
        boolean ret = false;
        new Random();
        return ret;
    }
}
