/*
 * Holds one action attached to a campaign: a sorting number, a display name, an action name and a
 * data string. The class moves it through a Parcel and into JSON. Campaign writes a list of these
 * into its own parcel and reads them back through this class's CREATOR and class loader.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.constants.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignAction implements Parcelable, Serializable {

    private int sorting;
    private String displayName;
    private String actionName;
    private String data;

    /**
     * Reads in the same order as writeToParcel. The Parcel holds no names, so both methods must
     * change together.
     */
    public CampaignAction(Parcel in) {
        sorting = in.readInt();
        displayName = in.readString();
        actionName = in.readString();
        data = in.readString();
    }

    public static final Creator<CampaignAction> CREATOR = new Creator<CampaignAction>() {
        @Override
        public CampaignAction createFromParcel(Parcel in) {
            return new CampaignAction(in);
        }

        @Override
        public CampaignAction[] newArray(int size) {
            return new CampaignAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sorting);
        dest.writeString(displayName);
        dest.writeString(actionName);
        dest.writeString(data);
    }

    /**
     * The fields have no initial values and readString can yield null, so putOpt may leave out
     * display_name, action_name or data from the result.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("sorting", sorting);
            jsonObject.putOpt("display_name", displayName);
            jsonObject.putOpt("action_name", actionName);
            jsonObject.putOpt("data", data);
        } catch (JSONException e) {
            if (ConfigKeys.DEBUG) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        if (toJson() != null) {
            return toJson().toString();
        }
        return null;
    }
}
