/*
 * Shows a recording screen with a looping zoom-out animation on a logo while MainActivity records
 * on its worker thread. Leaving by the cancel view or back clears MainActivity.isRecording. That
 * ends the record loop after its current read and closes the file.
 */
package tortemex.voicechnager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RecordingDailog extends AppCompatActivity implements Animation.AnimationListener{

    ImageView logoImage;
    Animation zoomAnimation;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the shared flag is what stops the recording; closing the screen alone would
        // leave the worker thread capturing.
        MainActivity.isRecording = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record);
        // setup views (TextView etc)
        TextView btnCancel = findViewById(R.id.btncancel);
        logoImage = findViewById(R.id.imgLogo);
        zoomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        zoomAnimation.setAnimationListener(this);
        logoImage.setVisibility(View.VISIBLE);
        logoImage.startAnimation(zoomAnimation);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Same stop path as back: the flag must be cleared before the screen closes so the
                // recorder thread ends.
                MainActivity.isRecording = false;
                finish();
                return;
            }
        });
        Toast.makeText(getApplicationContext(), "Start recording", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Restart the animation so it loops

        logoImage.startAnimation(zoomAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
