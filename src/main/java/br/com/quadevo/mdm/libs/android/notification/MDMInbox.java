/*
 * Keeps inbox items as a JSON array through Database using the same read-modify-write pattern as
 * the in-app store: getItems parses the stored string, and addItem, removeItem and updateItem
 * rebuild the whole array and save it. The process methods report a status change, a share or a
 * delete for an item's data on an MDMExecutorService task. Each report builds a JSON body with the
 * campaign, pushset and formatted date and POSTs it to the matching endpoint. Nothing here links
 * store changes to reports, so the two are called separately.
 */
package br.com.quadevo.mdm.libs.android.notification;

import android.content.Context;

import br.com.quadevo.mdm.libs.android.core.Constants;
import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.core.MDMExecutorService;
import br.com.quadevo.mdm.libs.android.core.MDMRunnable;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.core.database.Database;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MDMInbox
{

    /**
     * Tag for warnings from the report builders and the sender; the other methods log under
     * "mdm-notification".
     */
    public static final String MODULE_NAME = "mdm-inbox";

    private MDMInbox()
    {
        //HIDDEN
    }

    /**
     * Treats an unparsable store as empty and skips, after logging, any element that fails to
     * build an MDMInboxItem. The result is a new array, empty when nothing parses.
     */
    public static MDMInboxItem[] getItems(Context context)
    {
        String json = Database.readJson(context.getApplicationContext(), MDMInboxItem[].class);

        JSONArray jsonArray;

        try
        {
            jsonArray = new JSONArray(json);
        }
        catch (JSONException e)
        {
            jsonArray = new JSONArray();
        }

        List<MDMInboxItem> items = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                JSONObject itemJsonObject = jsonArray.getJSONObject(i);
                items.add(new MDMInboxItem(itemJsonObject));
            }
            catch (Throwable t)
            {
                LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
            }
        }

        return items.toArray(new MDMInboxItem[0]);
    }

    /**
     * Returns the first item whose data id equals the given id, or null.
     */
    public static MDMInboxItem getItem(String id, Context context)
    {
        for (MDMInboxItem it : getItems(context))
        {
            if (it.getData().getId().equals(id))
            {
                return it;
            }
        }

        return null;
    }

    /**
     * Prepends the new item without checking for duplicate ids. A repeated id stays twice until
     * removeItem, which drops all entries with that id.
     */
    public static void addItem(MDMInboxItem item, Context context)
    {
        MDMInboxItem[] items = getItems(context);

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(item.toJson());

        for (MDMInboxItem it : items)
        {
            jsonArray.put(it.toJson());
        }

        Database.saveJson(context.getApplicationContext(), jsonArray.toString(), MDMInboxItem[].class);
    }

    /**
     * Saves back every entry whose data id differs from the item's. If no id matches, the list is
     * saved unchanged.
     */
    public static void removeItem(MDMInboxItem item, Context context)
    {
        MDMInboxItem[] items = getItems(context);

        JSONArray jsonArray = new JSONArray();

        for (MDMInboxItem it : items)
        {
            if (!it.getData().getId().equals(item.getData().getId()))
            {
                jsonArray.put(it.toJson());
            }
        }

        Database.saveJson(context.getApplicationContext(), jsonArray.toString(), MDMInboxItem[].class);
    }

    /**
     * Swaps in the given item wherever the data id matches, keeping the order. An id that is not
     * stored leaves the list as it was.
     */
    public static void updateItem(MDMInboxItem item, Context context)
    {
        MDMInboxItem[] items = getItems(context);

        JSONArray jsonArray = new JSONArray();

        for (MDMInboxItem it : items)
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

        Database.saveJson(context.getApplicationContext(), jsonArray.toString(), MDMInboxItem[].class);
    }

    /**
     * Sends the status and read flag on the executor so the caller is not blocked. Errors are
     * logged under "mdm-notification".
     */
    public static void processStatus(final MDMData mdmData, final MDMInboxItem.Status status, final boolean read, final Context context)
    {
        MDMExecutorService.getInstance().execute(new MDMRunnable("mdm-notification")
        {
            @Override
            public void run()
            {

                try
                {
                    _dropStatusPixel(mdmData, status, read, context);
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not process status.", t), "mdm-notification", LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    public static void processShare(final MDMData mdmData, final Context context)
    {
        MDMExecutorService.getInstance().execute(new MDMRunnable("mdm-notification")
        {
            @Override
            public void run()
            {

                try
                {
                    _dropSharePixel(mdmData, context);
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not process status.", t), "mdm-notification", LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    public static void processDelete(final MDMData mdmData, final Context context)
    {
        MDMExecutorService.getInstance().execute(new MDMRunnable("mdm-notification")
        {
            @Override
            public void run()
            {

                try
                {
                    _dropDeletePixel(mdmData, context);
                }
                catch (Throwable t)
                {
                    LogHandler.logException(new Throwable("Could not process status.", t), "mdm-notification", LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    /**
     * The status goes out as status.toString() next to the boolean read flag, for example "read":
     * true, together with the campaign, pushset and the item's formatted dateTime.
     */
    private static void _dropStatusPixel(MDMData mdmData, MDMInboxItem.Status status, boolean read, Context context)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            SimpleDateFormat formatter = Util.getDateFormat();

            jsonObject.put("campaign", mdmData.getCampaign());
            jsonObject.put("pushset", mdmData.getPushset());
            jsonObject.put("dateTime", formatter.format(mdmData.getDateTime()));
            jsonObject.put("status", status.toString());
            jsonObject.put("read", read);
            _saveInQueue(jsonObject.toString(), Constants.REPORT_STATUS_ENDPOINT, context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    /**
     * Only the three shared fields are sent; the endpoint alone tells a share report apart from a
     * delete report.
     */
    private static void _dropSharePixel(MDMData mdmData, Context context)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            SimpleDateFormat formatter = Util.getDateFormat();

            jsonObject.put("campaign", mdmData.getCampaign());
            jsonObject.put("pushset", mdmData.getPushset());
            jsonObject.put("dateTime", formatter.format(mdmData.getDateTime()));
            _saveInQueue(jsonObject.toString(), Constants.REPORT_SHARE_ENDPOINT, context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    /**
     * Same body as the share report, sent to REPORT_DELETE_ENDPOINT.
     */
    private static void _dropDeletePixel(MDMData mdmData, Context context)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            SimpleDateFormat formatter = Util.getDateFormat();

            jsonObject.put("campaign", mdmData.getCampaign());
            jsonObject.put("pushset", mdmData.getPushset());
            jsonObject.put("dateTime", formatter.format(mdmData.getDateTime()));
            _saveInQueue(jsonObject.toString(), Constants.REPORT_DELETE_ENDPOINT, context);
        }
        catch (Throwable t)
        {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    /**
     * POSTs the body through HttpRequest.send and logs any throwable, so a failed report never
     * reaches the caller.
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
