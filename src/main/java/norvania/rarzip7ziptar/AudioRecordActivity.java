/*
 * Records microphone audio to a timestamped .3gp file on external storage and plays it back. When
 * the save menu item is chosen, it returns that file's URI as the activity result. The record and
 * play buttons flip the shared recording and playing flags, update their own icons and labels, and
 * start or stop a one-second timer. They then drive MediaRecorder and MediaPlayer through the
 * toggle methods. The timer counts up while recording and stores the total in savedSeconds;
 * playback counts down from that total and shows it again when playback ends. onPause releases
 * whichever recorder or player is still held.
 */
package norvania.rarzip7ziptar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.belnorex.BaseActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioRecordActivity extends BaseActivity {
  private static final String TAG = AudioRecordActivity.class.getSimpleName();

  private Toolbar toolbar;

  /**
   * The single-thread scheduler only runs the timer ticks, and each tick hops to the UI thread, so
   * the second counters are only changed on that thread.
   */
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
  private String filePath = null;

  private TextView recordButton = null;
  private MediaRecorder recorder = null;

  private TextView playButton = null;
  private MediaPlayer player = null;
  private View recordLayout;
  private View playLayout;
  private ScheduledFuture<?> timerTask;
  private TextView timeView;
  private boolean recording = false;
  private boolean playing = false;
  /**
   * Length of the last recording in seconds, written on every ascending tick and used as the
   * starting value of the playback countdown.
   */
  private int savedSeconds = 0;
  /**
   * Value the running timer displays next; it counts up while recording and down during playback.
   */
  private int elapsedSeconds = 0;

  /**
   * Returns true when a permission dialog was launched, so the caller must wait for
   * onRequestPermissionsResult instead of acting now; false means the permission is already
   * granted.
   */
  public boolean requestPermission(String permission, int requestCode) {
    boolean needRequest = false;
    // If permission is not granted
    if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // Ask the user for the permission
      ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
      needRequest = true;
    }
    return needRequest;
  }

  private void toggleRecording(boolean recording) {
    if (recording) {
      // Request audio record permission if you don't have it.
      if (!requestPermission(Manifest.permission.RECORD_AUDIO, 101)) {
        startRecording();
      }
    } else {
      stopRecording();
    }
  }

  private void togglePlayback(boolean active) {
    if (active) {
      startPlayback();
    } else {
      stopPlayback();
    }
  }

  private void startPlayback() {
    player = new MediaPlayer();
    try {
      player.setDataSource(filePath);
      player.prepare();
      player.start();

      // Natural end of the track runs the same idle reset as a user stop, so both paths leave the
      // buttons, timer and flags in one state.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.release();
          player = null;
          onPlaybackFinished();
        }
      });
    } catch (IOException e) {
      Log.e(TAG, "prepare() failed");
      player.release();
      player = null;
      onPlaybackFinished();
    }
  }

  private void stopPlayback() {
    // A player is stopped and released here only while it is playing; otherwise the call changes
    // nothing.
    if ((player != null) && player.isPlaying()) {
      player.stop();
      player.release();
      player = null;

      onPlaybackFinished();
    }
  }

  /**
   * Cancels the countdown, shows the full recorded length again, puts both buttons back to their
   * start icons and labels, shows the record controls, and clears both flags.
   */
  private void onPlaybackFinished() {
    stopTimer();
    updateTimeView(savedSeconds);

    playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_record_play, 0, 0);
    playButton.setText(R.string.play);

    recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_record_btn, 0, 0);
    recordButton.setText(R.string.start);

    recordLayout.setVisibility(View.VISIBLE);
    playing = false;
    recording = false;
  }

  private void startRecording() {
    // MediaRecorder needs its source, then output format, then file and encoder set before
    // prepare() and start(); the output path is the single filePath chosen in onCreate.
    recorder = new MediaRecorder();

    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setOutputFile(filePath);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

    try {
      recorder.prepare();
    } catch (IOException e) {
      Log.e(TAG, "prepare() failed");
      recorder.release();
      recorder = null;
      return;
    }

    recorder.start();
  }

  private void stopRecording() {
    if (recorder != null) {
      recorder.stop();
      recorder.release();
      recorder = null;
    }
  }

  /**
   * With ascending true, savedSeconds is reset to 0 and each tick copies the new count into it;
   * with false, the count starts at savedSeconds and goes down without changing it. Example: ticks
   * at 0,1,2,3,4 s show 00:00…00:04 and leave elapsedSeconds and savedSeconds at 5, so playback
   * then shows 00:05, 00:04 and so on.
   */
  public void startTimer(final boolean ascending) {
    // Cancelling first keeps at most one tick task alive, so two timers never change the counters
    // at once.
    stopTimer();

    if (ascending) {
      savedSeconds = 0;
    }

    elapsedSeconds = savedSeconds;

    // Initial delay 0 makes the first tick show the starting value immediately, then one tick per
    // second.
    timerTask = executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateTimeView(elapsedSeconds);

            if (ascending) {
              elapsedSeconds++;
              savedSeconds = elapsedSeconds;
            } else {
              elapsedSeconds--;
            }
          }
        });
      }
    }, 0, 1, TimeUnit.SECONDS);
  }

  public void stopTimer() {
    if (timerTask != null) {
      timerTask.cancel(true);
      timerTask = null;
    }
  }

  /**
   * Formats seconds as mm:ss with zero padding; for example 75 gives minute 1, second 15, so
   * "01:15", and 605 gives "10:05". Negative values from a countdown past zero are ignored, so the
   * view stays at 00:00.
   */
  private void updateTimeView(int elapsedSeconds) {
    if (elapsedSeconds < 0) {
      return;
    }

    int minute = elapsedSeconds / 60;
    int second = elapsedSeconds % 60;

    String minuteString;
    if (minute < 10) {
      minuteString = "0" + minute;
    } else {
      minuteString = "" + minute;
    }
    String time = "";

    if (second < 10) {
      time = minuteString + ":" + "0" + second;
    } else {
      time = minuteString + ":" + second;
    }

    timeView.setText(time);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 101: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRecording();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.activity_record);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setTitle(R.string.audio);
    }

    final String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    // Builds a path like <external storage>/sound/audiorecord<current millis>.3gp once per
    // activity instance, and mkdirs creates the sound folder if it is missing.
    filePath = extPath.concat("/sound/audiorecord").concat(System.currentTimeMillis() + "").concat(".3gp");
    File file = new File(filePath);
    file.getParentFile().mkdirs();

    recordLayout = findViewById(R.id.recordLayout);
    playLayout = findViewById(R.id.playLayout);
    timeView = findViewById(R.id.timeView);
    recordButton = findViewById(R.id.recordButton);
    // Flips recording and clears playing. It then calls togglePlayback(false) before
    // toggleRecording, so any running player is stopped before the recorder opens the same file.
    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playing = false;
        recording = !recording;

        if (recording) {
          playLayout.setVisibility(View.GONE);
          recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_record_stop_btn, 0, 0);
          recordButton.setText(R.string.stop);
          startTimer(true);
        } else {
          recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_record_btn, 0, 0);
          recordButton.setText(R.string.start);
          stopTimer();
          // Shows the final count, which is one past the last value the timer displayed because
          // each tick increments after drawing.
          updateTimeView(elapsedSeconds);
          if (playLayout.getVisibility() != View.VISIBLE) {
            playLayout.setVisibility(View.VISIBLE);
          }
        }
        togglePlayback(playing);
        toggleRecording(recording);
      }
    });
    playButton = findViewById(R.id.playButton);
    // Flips playing and clears recording. It then calls toggleRecording(false) before
    // togglePlayback, so an active recorder is stopped before the player opens the file; turning
    // playback off goes through stopPlayback, which resets the timer and labels.
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        recording = false;
        playing = !playing;
        if (playing) {
          recordLayout.setVisibility(View.GONE);
          playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_pause, 0, 0);
          playButton.setText(R.string.pause);
          startTimer(false);
        } else {
          playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_record_play, 0, 0);
          playButton.setText(R.string.play);
          recordLayout.setVisibility(View.VISIBLE);
        }

        toggleRecording(recording);
        togglePlayback(playing);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.record_audio, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_save:
        // Hands the recording's file URI back to the caller with RESULT_OK and closes the screen.
        Intent data = new Intent();
        data.setData(Uri.fromFile(new File(filePath)));
        setResult(Activity.RESULT_OK, data);
        finish();
        return true;
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Both objects are released whenever the screen leaves the foreground, and the fields are
    // nulled so later stop calls skip them.
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }

    if (player != null) {
      player.release();
      player = null;
    }
  }
}
