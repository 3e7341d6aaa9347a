/*
 * Reads a survey from JSON: a required answer type, an optional array of options, and optional
 * texts for the title, the body and three buttons. All of these are fixed at construction. It is
 * Serializable, and so are its options.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app survey of a push: a question answered by text, one option or several options.
 */
public class MDMSurvey implements Serializable {

    public enum AnswerType {TEXT, SINGLE, MULTIPLE}

    private final AnswerType answerType;
    private final MDMSurveyOption[] surveyOptions;
    private final String title;
    private final String body;
    private final String buttonPositive;
    private final String buttonNegative;
    private final String buttonNeutral;

    public MDMSurvey(JSONObject json) throws JSONException {
        // valueOf needs the exact constant name, such as "MULTIPLE". Any other text throws
        // IllegalArgumentException rather than JSONException, while a missing key throws
        // JSONException.
        answerType = AnswerType.valueOf(json.getString("answerType"));

        JSONArray options = json.optJSONArray("options");
        // A missing options array yields an empty array, never null, so callers can loop over
        // getSurveyOptions without a check.
        surveyOptions = new MDMSurveyOption[options == null ? 0 : options.length()];
        // Each element must be an object with an id; otherwise the option constructor throws and
        // the whole survey fails.
        for (int i = 0; i < surveyOptions.length; i++) surveyOptions[i] = new MDMSurveyOption(options.getJSONObject(i));

        // A missing text becomes null rather than an empty string.
        title = json.optString("title", null);
        body = json.optString("body", null);
        buttonPositive = json.optString("buttonPositive", null);
        buttonNegative = json.optString("buttonNegative", null);
        buttonNeutral = json.optString("buttonNeutral", null);
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public MDMSurveyOption[] getSurveyOptions() {
        // Returns the held array itself, so changing its elements changes the survey.
        return surveyOptions;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getButtonPositive() {
        return buttonPositive;
    }

    public String getButtonNegative() {
        return buttonNegative;
    }

    public String getButtonNeutral() {
        return buttonNeutral;
    }
}
