/*
 * Activity that reads a FreeStyleLibre1 NFC sensor, either from the tag carried by its launching
 * intent or from a tag found later in reader mode, and passes the decoded details to a static
 * consumer before finishing. The SDK preference flag, an NFC adapter and a stored device id must
 * all be present, or it finishes without reading. Reader mode is switched on in onResume and off
 * in onPause. A shared scanning flag in TerraManager stops a new reading from starting while it is
 * set, and completeReading resets it to false.
 */
package co.dalnorex.terra.fsl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;

import co.dalnorex.terra.TerraManager;
import co.dalnorex.terra.fsl.models.FSLSensorDetails;

import java.util.function.Consumer;

import kotlin.Unit;

import static co.dalnorex.terra.ConstantsKt.DEVID;
import static co.dalnorex.terra.ConstantsKt.TERRA_ENABLE_FSL_SDK;
import static co.dalnorex.terra.ConstantsKt.TERRA_FSL_SCAN_FROM_BACKGROUND;

/**
 * FSLSensor is an Activity that reads FreeStyleLibre1 NFC sensors through
 * {@link SensorAsyncTask} and hands the result to {@link #dataConsumer}.
 *
 * <p>Its dismiss button cancels the reading and passes null to the consumer.
 */
public class FSLSensor extends AppCompatActivity implements NfcAdapter.ReaderCallback {
    private static final String TAG = "FSLSensor";

    private String devId;
    private NfcAdapter nfcAdapter;
    private SharedPreferences preferences;
    /**
     * Static, so a caller sets it before starting the activity. Every path that hands over a
     * result, null included, then clears it, so one consumer gets at most one value.
     */
    public static Consumer<FSLSensorDetails> dataConsumer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(co.dalnorex.terra.R.layout.nfc_reader);

        this.preferences = getSharedPreferences(TerraManager.TERRA_PREFS, MODE_PRIVATE);
        // A null device id later makes doReading finish without reading.
        this.devId = preferences.getString(DEVID, null);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Without the SDK flag or an NFC adapter, the consumer receives null and the activity
        // finishes without reading.
        if (!this.preferences.getBoolean(TERRA_ENABLE_FSL_SDK, false)
                || this.nfcAdapter == null) {
            if (dataConsumer != null) {
                dataConsumer.accept(null);
            }
            dataConsumer = null;
            finish();
            return;
        }
        findViewById(co.dalnorex.terra.R.id.dismiss_fsl)
                .setOnClickListener(
                        v -> {
                            if (dataConsumer != null) {
                                dataConsumer.accept(null);
                            }
                            dataConsumer = null;
                            finish();
                        });
        doReading(this.getIntent());
    }

    @Override
    protected void onResume() {
        Bundle options = new Bundle();
        // Listens for all four NFC tag types and skips the NDEF check, so the sensor tag reaches
        // onTagDiscovered without NDEF probing.
        nfcAdapter.enableReaderMode(
                this,
                this,
                NfcAdapter.FLAG_READER_NFC_A
                        | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
        super.onResume();
    }

    @Override
    protected void onPause() {
        nfcAdapter.disableReaderMode(this);
        super.onPause();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Reader-mode tags arrive with no intent, so the vararg branch runs and completion gets
        // removeTag false.
        doReading(null, tag);
    }

    void doReading(Intent intent, Tag... tag) {
        // Finishes without calling the consumer when there is nothing to read, no device id, or
        // the shared scanning flag is already set.
        if ((intent == null && tag.length == 0)
                || this.devId == null
                || TerraManager.Companion.getSensorScanning().get()) {
            finish();
            return;
        }

        // SensorAsyncTask reads the sensor data from the tag.
        SensorAsyncTask fslSdkAsyncTask = new SensorAsyncTask(this.devId, this);

        // An intent with ACTION_TECH_DISCOVERED is used ahead of any tag argument. Only this path
        // passes removeTag true.
        if (intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            fslSdkAsyncTask.readData(
                    currentTag,
                    (readingData -> {
                        completeReading(readingData, currentTag, true);
                        return Unit.INSTANCE;
                    }));
        } else if (tag.length != 0) {
            Tag currentTag = tag[0];
            fslSdkAsyncTask.readData(
                    currentTag,
                    (readingData -> {
                        completeReading(readingData, currentTag, false);
                        return Unit.INSTANCE;
                    }));
        }
    }

    private void completeReading(FSLSensorDetails value, Tag tag, boolean removeTag) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // One-second vibration at amplitude 60 on the 1 to 255 scale.
        vibrator.vibrate(VibrationEffect.createOneShot(1000, 60));
        if (dataConsumer != null) {
            dataConsumer.accept(value);
        }
        // Tells the adapter to ignore this tag for 1500 ms after it leaves the field, so the same
        // sensor is not read again right away. The null callback and handler mean no notice when
        // that time ends.
        nfcAdapter.ignore(tag, 1500, null, null);
        FSLSensor.setDataConsumer(null);
        String classToLaunchLater =
                preferences.getString(TERRA_FSL_SCAN_FROM_BACKGROUND, null);

        // Runs only for intent-started reads when a class name is stored. The name is resolved by
        // reflection; if the class is not found, the stack trace is printed and completion goes
        // on.
        if (classToLaunchLater != null && removeTag) {
            try {
                Class<?> activityClass = Class.forName(classToLaunchLater);
                Intent actionIntent = new Intent(this, activityClass);
                startActivity(actionIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Clears the shared flag, so a later doReading call is not turned away.
        TerraManager.Companion.getSensorScanning().set(false);
        finish();
    }

    public static void setDataConsumer(Consumer<FSLSensorDetails> dataConsumer) {
        FSLSensor.dataConsumer = dataConsumer;
    }
}
