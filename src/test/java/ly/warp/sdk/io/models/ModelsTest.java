/*
 * Builds each model from a small JSON object and checks that its values survive Java
 * serialization, toJson or toString, and a Parcel round trip. copy writes a model into an
 * in-memory object stream and reads it back, so serialization must carry the fields each model
 * fills from nested JSON objects and arrays. The Robolectric runner supplies the Android Parcel
 * used by the last test.
 */
package ly.warp.sdk.io.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** The models as the server's JSON builds them, handed on as Java objects, Parcels and JSON. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @SuppressWarnings("unchecked")
    private static <T> T copy(T model) throws Exception {
        // The try-with-resources closes the output stream before reading, which flushes every
        // written byte into the array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(model);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void modelsWithJsonFieldsGoThroughJavaSerialization() throws Exception {
        // Each input holds nested objects or arrays, so the copy covers more than plain string
        // fields.
        Coupon coupon = copy(new Coupon(new JSONObject("{\"name\":\"Coffee\",\"changes_dates\":{\"created\":\"2024-12-01 10:00\"}}")));
        assertEquals("Coffee", coupon.getName());
        NewCampaign campaign = copy(new NewCampaign(new JSONObject("{\"title\":\"Quiz\",\"settings\":{},\"extra_fields\":{},\"workflow_settings\":{}}")));
        assertEquals("Quiz", campaign.getTitle());
        assertEquals("Maria", copy(new Consumer(new JSONObject("{\"firstname\":\"Maria\",\"optin\":{\"sms\":true}}"))).getFirstname());
        Merchant merchant = copy(new Merchant(new JSONObject("{\"name\":\"Fournos\",\"latitude\":37.9,\"longitude\":23.7,\"img\":[],\"product\":{}}")));
        assertEquals(37.9, merchant.getPosition().latitude, 0);
        assertEquals("Bread", copy(new Couponset(new JSONObject("{\"name\":\"Bread\",\"img\":[],\"limits\":{}}"))).getName());
    }

    @Test
    public void toJsonKeepsEveryFieldWhenPointsOrCoordinatesAreMissing() throws Exception {
        // The input has no points or coordinates, yet toJson must still write uuid and verified.
        JSONObject consumer = new Consumer(new JSONObject("{\"firstname\":\"Maria\",\"uuid\":\"c1\",\"verified\":true}")).toJson();
        assertEquals("c1", consumer.getString("uuid"));
        assertEquals(true, consumer.getBoolean("verified"));
        // The merchant is read back through toString, which must yield parseable JSON holding the
        // given fields.
        JSONObject merchant = new JSONObject(new Merchant(new JSONObject("{\"name\":\"Fournos\",\"uuid\":\"m1\",\"hidden\":true}")).toString());
        assertEquals("m1", merchant.getString("uuid"));
        assertEquals(true, merchant.getBoolean("hidden"));
    }

    @Test
    public void aParcelledConsumerKeepsItsProfileMetadata() throws Exception {
        Parcel parcel = Parcel.obtain();
        // profile_metadata arrives as JSON text inside a string and must come back unchanged after
        // parcelling.
        new Consumer(new JSONObject("{\"profile_metadata\":\"{\\\"nonTelco\\\":true}\"}")).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertEquals("{\"nonTelco\":true}", Consumer.CREATOR.createFromParcel(parcel).getProfileMetadata());
        parcel.recycle();
    }
}
