/*
 * Stores in-app survey items as a JSON array through Database, picks the first one that is due and
 * inside its date window, and shows it as a custom AlertDialog when an activity resumes or the app
 * returns to the foreground. start registers one shared MDMActivityLifecycleHandler on the
 * Application once MDMCore has started, and its delegate passes the current activity to
 * showNotification. The dialog's buttons answer, discard or postpone the survey. Answers become
 * JSON reports that are POSTed from MDMExecutorService tasks, while removeItem or updateItem
 * rewrites the stored list so an answered or discarded item is not offered again. Every list
 * change reads the whole stored array, rebuilds it and saves it back.
 */
package br.com.quadevo.mdm.libs.android.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.quadevo.mdm.libs.android.core.Constants;
import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.core.MDMActivityLifecycleHandler;
import br.com.quadevo.mdm.libs.android.core.MDMConfig;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.MDMExecutorService;
import br.com.quadevo.mdm.libs.android.core.MDMRunnable;
import br.com.quadevo.mdm.libs.android.core.OnStartListener;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.core.database.Database;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.notification.adapters.MDMSurveyOptionsAdapter;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInAppItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMSurvey;
import br.com.quadevo.mdm.libs.android.notification.models.MDMSurveyOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MDMInApp
{

    /**
     * Tag passed to LogHandler with every warning this class logs.
     */
    public static final String MODULE_NAME = "mdm-inapp";

    private MDMInApp()
    {
        //HIDDEN
    }

    /**
     * Shared by all static methods. It stays null until the first start callback runs and is
     * assigned only once, so later start calls do not register the callbacks again.
     * showNotification(MDMInAppItem) does nothing while it is null.
     */
    private static MDMActivityLifecycleHandler lifecycleHandler;

    public static void start(final Context context)
    {
        // With a null listener, the start callback simply skips the notify step.
        start(context, null);
    }

    public static void start(final Context context, final OnStartListener response)
    {
        // Registration waits until MDMCore reports that it has started, because it runs inside
        // MDMCore's OnStartListener callback.
        MDMCore.start(context, new OnStartListener()
        {
            @Override
            public void onStart()
            {

                try
                {
                    // Without this guard, every start call would register another handler, and
                    // each resume would then show one dialog per registration.
                    if (lifecycleHandler == null)
                    {
                        MDMActivityLifecycleHandler.LifecycleDelegate delegate = new MDMActivityLifecycleHandler.LifecycleDelegate()
                        {
                            @Override
                            public void onActivityResumed()
                            {
                                // getActivity may be null; showNotification(Activity) ignores a
                                // null activity.
                                showNotification(lifecycleHandler.getActivity());
                            }

                            @Override
                            public void onAppForegrounded()
                            {
                                showNotification(lifecycleHandler.getActivity());
                            }

                            // Nothing is shown or saved when the app goes to the background.
                            @Override
                            public void onAppBackgrounded()
                            {
                            }
                        };

                        lifecycleHandler = new MDMActivityLifecycleHandler(delegate);

                        // The callbacks go on the Application so they cover every activity, not
                        // just the one that called start. The cast assumes getApplicationContext
                        // returns the Application.
                        Application application = (Application)context.getApplicationContext();
                        application.registerActivityLifecycleCallbacks(lifecycleHandler);
                        application.registerComponentCallbacks(lifecycleHandler);
                    }

                    if (response != null)
                    {
                        // The caller's listener also runs on later start calls, when the handler
                        // already exists. It is skipped if registration threw, because the catch
                        // below only logs.
                        response.onStart();
                    }
                }
                catch (Throwable t)
                {
                    LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
                }

            }
        });
    }

    /**
     * Returns the first item, in stored order, that is due and active and has a survey, or null if
     * none qualifies. An item that was never postponed (dateLater null) is due at once. A
     * postponed item becomes due once dateLater plus the configured hours lies in the past.
     * Example: postponed at 10:00 with 24 hours configured, it is skipped until just after 10:00
     * the next day.
     */
    private static MDMInAppItem getNotification(Context context)
    {
        MDMInAppItem inAppItem = null;

        for (MDMInAppItem it : getItems(context))
        {
            Date pendingLater = it.getDateLater();
            MDMData mdmData = null;

            if (pendingLater == null)
            {
                mdmData = it.getData();
            }
            else
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(it.getDateLater());
                // The postpone delay is read on each call, so a changed configuration applies to
                // items that are already postponed.
                calendar.add(Calendar.HOUR_OF_DAY, MDMConfig.getHoursToPostponeInAppNotification(context.getApplicationContext()));

                if (calendar.getTimeInMillis() < new Date().getTime())
                {
                    mdmData = it.getData();
                }
            }

            if (mdmData != null)
            {
                Date now = new Date();

                // Both bounds are inclusive and either may be null, which leaves that side open.
                // Items without a survey are skipped, since showNotification reads the survey
                // without checking it.
                if ((mdmData.getDateStart() == null || mdmData.getDateStart().compareTo(now) <= 0) &&
                        (mdmData.getDateEnd() == null || mdmData.getDateEnd().compareTo(now) >= 0) &&
                        mdmData.getContent().getSurvey() != null)
                {
                    inAppItem = it;
                    break;
                }
            }
        }

        return inAppItem;
    }

    /**
     * Used by the lifecycle delegate. It reads the store on each resume or foreground event and
     * shows at most one item.
     */
    private static void showNotification(Activity activity)
    {
        if (activity != null)
        {
            MDMInAppItem item = getNotification(activity.getApplicationContext());

            if (item != null)
            {
                showNotification(item, activity);
            }
        }
    }


    /**
     * For callers that already hold an item. It shows the item only while the handler exists and
     * reports the app in the foreground; otherwise it does nothing.
     */
    public static void showNotification(MDMInAppItem inAppItem)
    {
        if (lifecycleHandler != null && lifecycleHandler.isAppInForeground())
        {
            showNotification(inAppItem, lifecycleHandler.getActivity());
        }
    }

    /**
     * Builds the dialog on the activity's UI thread, so it may be called from any thread. Any
     * exception while building it, such as a null survey or answer type, is caught at the end and
     * logged, and then no dialog appears.
     */
    public static void showNotification(final MDMInAppItem inAppItem, final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {

                try
                {
                    final MDMSurvey survey = inAppItem.getData().getContent().getSurvey();
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // The view is inflated with no parent because the AlertDialog hosts it through
                    // setView.
                    final View view = inflater.inflate(R.layout.dialog_survey_custom, null);

                    final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();

                    Button positive = view.findViewById(R.id.survey_positive);

                    // The label is set only when the survey supplies one, but both branches below
                    // still attach a click listener to this button.
                    if (survey.getButtonPositive() != null)
                    {
                        positive.setVisibility(View.VISIBLE);
                        positive.setText(survey.getButtonPositive());
                    }

                    // TEXT shows the text field and sends the typed text on the positive button;
                    // every other type shows the option list.
                    if (survey.getAnswerType().equals(MDMSurvey.AnswerType.TEXT))
                    {
                        final EditText editText = view.findViewById(R.id.survey_text);
                        editText.setVisibility(View.VISIBLE);

                        positive.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The text is read at click time and the report is queued before
                                // the item is removed and the dialog closed, so the answer is sent
                                // even though the stored item is gone.
                                processText(inAppItem.getData(), editText.getText().toString(), activity.getApplicationContext());
                                removeItem(inAppItem, activity.getApplicationContext());
                                dialog.dismiss();
                            }
                        });
                    }
                    else
                    {

                        // MULTIPLE keeps the selection in the adapter until the positive button is
                        // pressed. Any other non-TEXT type answers as soon as an option is tapped.
                        final Boolean isMultipleSelection = survey.getAnswerType().equals(MDMSurvey.AnswerType.MULTIPLE);
                        final MDMSurveyOptionsAdapter adapter = new MDMSurveyOptionsAdapter(survey.getSurveyOptions(), isMultipleSelection, new MDMSurveyOptionsAdapter.SelectionListener()
                        {
                            @Override
                            public void onItemSelected(MDMSurveyOption option)
                            {
                                // In single mode, one tap removes the item, queues the report and
                                // closes the dialog. In multiple mode the adapter tracks the
                                // selection and nothing happens here.
                                if (!isMultipleSelection)
                                {
                                    removeItem(inAppItem, activity.getApplicationContext());
                                    processSingle(inAppItem.getData(), option.getId(), activity.getApplicationContext());
                                    dialog.dismiss();
                                }
                            }
                        }, activity);

                        RecyclerView listView = view.findViewById(R.id.survey_options);
                        listView.setVisibility(View.VISIBLE);

                        listView.setAdapter(adapter);
                        listView.setLayoutManager(new LinearLayoutManager(activity));

                        positive.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                                // The ids follow the order of adapter.getSelectedItems(). With
                                // nothing selected, an empty id array is still reported and the
                                // item is removed.
                                List<String> ids = new ArrayList<>();

                                for (MDMSurveyOption it : adapter.getSelectedItems())
                                {
                                    ids.add(it.getId());
                                }

                                processMultiple(inAppItem.getData(), ids.toArray(new String[0]), activity.getApplicationContext());
                                removeItem(inAppItem, activity.getApplicationContext());
                                dialog.dismiss();
                            }
                        });
                    }

                    // The negative button discards the item without sending any report.
                    if (survey.getButtonNegative() != null)
                    {
                        Button button = view.findViewById(R.id.survey_negative);
                        button.setVisibility(View.VISIBLE);
                        button.setText(survey.getButtonNegative());

                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                removeItem(inAppItem, activity.getApplicationContext());
                                dialog.dismiss();
                            }
                        });
                    }

                    // The neutral button postpones the item. The first press stamps dateLater with
                    // the current time and saves it, so getNotification holds the item back for
                    // the configured hours. A press on an item that is already postponed removes
                    // it, so an item can be postponed only once.
                    if (survey.getButtonNeutral() != null)
                    {
                        Button button = view.findViewById(R.id.survey_neutral);
                        button.setVisibility(View.VISIBLE);
                        button.setText(survey.getButtonNeutral());

                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (inAppItem.getDateLater() == null)
                                {
                                    inAppItem.setDateLater(new Date());
                                    updateItem(inAppItem, activity.getApplicationContext());
                                }
                                else
                                {
                                    removeItem(inAppItem, activity.getApplicationContext());
                                }

                                dialog.dismiss();
                            }
                        });
                    }

                    TextView title = view.findViewById(R.id.survey_title);
                    title.setText(survey.getTitle());

                    TextView text = view.findViewById(R.id.survey_description);
                    text.setText(survey.getBody());

                    try
                    {
                        // A transparent window background lets the layout's own background show
                        // through. Failures are ignored so the dialog is still shown.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    catch (Throwable ignored)
                    {
                    }

                    dialog.show();
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not save push report in queue.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    /**
     * Reads the stored string and treats a JSONException as an empty store. Each element is parsed
     * on its own, and any element that fails is logged and skipped, so one bad entry does not drop
     * the rest. Returns a new array, which is empty when nothing parses.
     */
    public static MDMInAppItem[] getItems(Context context)
    {
        String json = Database.readJson(context.getApplicationContext(), MDMInAppItem[].class);

        JSONArray jsonArray;

        try
        {
            jsonArray = new JSONArray(json);
        }
        catch (JSONException e)
        {
            jsonArray = new JSONArray();
        }

        List<MDMInAppItem> items = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                items.add(new MDMInAppItem(itemJsonObject));
            }
            catch (Throwable t)
            {
                LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
            }
        }

        return items.toArray(new MDMInAppItem[0]);
    }

    /**
     * Linear scan that compares getData().getId() and returns the first match, or null.
     */
    public static MDMInAppItem getItem(String id, Context context)
    {
        for (MDMInAppItem it : getItems(context))
        {
            if (it.getData().getId().equals(id))
            {
                return it;
            }
        }

        return null;
    }

    /**
     * The new item is written first, ahead of the existing ones, so getNotification checks the
     * newest item first. Nothing checks for duplicate ids; removeItem later drops every entry with
     * that id.
     */
    public static void addItem(MDMInAppItem item, Context context)
    {
        MDMInAppItem[] items = getItems(context);

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(item.toJson());

        for (MDMInAppItem it : items)
        {
            jsonArray.put(it.toJson());
        }

        Database.saveJson(context.getApplicationContext(), jsonArray.toString(), MDMInAppItem[].class);
    }

    /**
     * Rewrites the store without every entry whose data id matches. If nothing matches, the same
     * entries are saved back unchanged.
     */
    public static void removeItem(MDMInAppItem item, Context context)
    {
        MDMInAppItem[] items = getItems(context);

        JSONArray jsonArray = new JSONArray();

        for (MDMInAppItem it : items)
        {
            if (!it.getData().getId().equals(item.getData().getId()))
            {
                jsonArray.put(it.toJson());
            }
        }

        Database.saveJson(context.getApplicationContext(), jsonArray.toString(), MDMInAppItem[].class);
    }

    /**
     * Replaces each entry with a matching id by the given item in its current position, keeping
     * the order. An id that is not stored is not added.
     */
    public static void updateItem(MDMInAppItem item, Context context)
    {
        MDMInAppItem[] items = getItems(context);

        JSONArray jsonArray = new JSONArray();

        for (MDMInAppItem it : items)
        {
            if (!it.getData().getId().equals(item.getData().getId()))
            {
                jsonArray.put(it.toJson());
            }
            else
            {
                jsonArray.put(item.toJson());
            }
        }

        Database.saveJson(context.getApplicationContext(), jsonArray.toString(), MDMInAppItem[].class);
    }

    /**
     * Runs the report on the executor so the click handler does not wait for the request. Failures
     * are only logged.
     */
    public static void processSingle(final MDMData mdmData, final String id, final Context context)
    {
        MDMExecutorService.getInstance().execute(new MDMRunnable("mdm-notification")
        {
            @Override
            public void run()
            {
                try
                {
                    _dropSinglePixel(mdmData, id, context);
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not process single.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    public static void processMultiple(final MDMData mdmData, final String[] ids, final Context context)
    {
        MDMExecutorService.getInstance().execute(new MDMRunnable("mdm-notification")
        {
            @Override
            public void run()
            {
                try
                {
                    _dropMultiplePixel(mdmData, ids, context);
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not process multiple.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    public static void processText(final MDMData mdmData, final String text, final Context context)
    {
        MDMExecutorService.getInstance().execute(new MDMRunnable("mdm-notification")
        {
            @Override
            public void run()
            {
                try
                {
                    _dropTextPixel(mdmData, text, context);
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not process text.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    /**
     * Body: campaign, pushset, the item's own dateTime formatted by Util.getDateFormat (not the
     * time of the answer) and the chosen option id, posted to REPORT_SINGLE_ENDPOINT.
     */
    private static void _dropSinglePixel(MDMData mdmData, String id, Context context)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            SimpleDateFormat formatter = Util.getDateFormat();

            jsonObject.put("campaign", mdmData.getCampaign());
            jsonObject.put("pushset", mdmData.getPushset());
            jsonObject.put("dateTime", formatter.format(mdmData.getDateTime()));
            jsonObject.put("itemId", id);

            _saveInQueue(jsonObject.toString(), Constants.REPORT_SINGLE_ENDPOINT, context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    private static void _dropMultiplePixel(MDMData mdmData, String[] ids, Context context)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            SimpleDateFormat formatter = Util.getDateFormat();

            jsonObject.put("campaign", mdmData.getCampaign());
            jsonObject.put("pushset", mdmData.getPushset());
            jsonObject.put("dateTime", formatter.format(mdmData.getDateTime()));

            // The ids keep their selection order. An empty selection sends an empty itemIds array.
            JSONArray jsonArray = new JSONArray();

            for (String it : ids)
            {
                jsonArray.put(it);
            }

            jsonObject.put("itemIds", jsonArray);

            _saveInQueue(jsonObject.toString(), Constants.REPORT_MULTIPLE_ENDPOINT, context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    private static void _dropTextPixel(MDMData mdmData, String text, Context context)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            SimpleDateFormat formatter = Util.getDateFormat();

            jsonObject.put("campaign", mdmData.getCampaign());
            jsonObject.put("pushset", mdmData.getPushset());
            jsonObject.put("dateTime", formatter.format(mdmData.getDateTime()));
            // The text is sent exactly as typed, including an empty string.
            jsonObject.put("text", text);

            _saveInQueue(jsonObject.toString(), Constants.REPORT_TEXT_ENDPOINT, context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    /**
     * POSTs the body to the given endpoint through HttpRequest.send. Any throwable is logged and
     * swallowed, so callers never see a failed report.
     */
    private static void _saveInQueue(String json, String endpoint, Context context)
    {
        try
        {
            HttpRequest.send(json, endpoint, "POST", context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(new Throwable("Could not save push report in queue.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

}
