/*
 * Tells the user that the camera connection failed, with a looping lens animation and one button.
 * The button asks the host activity to remove the current camera and then closes the dialog. The
 * animation set is built in initDialogFragment, started in onResume with a listener that restarts
 * it each time it ends, and onPause drops that listener.
 */
package com.obsatro.malibu.gui.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

public class DisconnectDialogFragment extends AbstractDialogFragment
{
    public static final String TAG = "DisconnectDialogFragment";
    AnimatorSet mAnimSet;

    @Override
    public void initDialogFragment(final LayoutInflater inflater, final ViewGroup container)
    {
        setTitle(R.string.camera_connecting_error_title);

        View v = inflater.inflate(R.layout.fragment_dialog_disconnect, container, false);

        TextView disconnectTextView = (TextView) v.findViewById(R.id.disconnect_text);
        disconnectTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

        // The host activity must implement CameraRemovalListener, or the cast in this click
        // handler fails.
        setNegativeButton(R.string.camera_connecting_error_dismiss_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((CameraRemovalListener) getActivity()).removeCurrentCamera();
                dismiss();
            }
        });

        final ImageView cameraLensImageView = (ImageView) v.findViewById(R.id.img_camera_lens);

        // Played in sequence, each animator waits its start delay after the previous one ends. The
        // spins end at 2000, 3000 and 4000 ms (1500+500, then 500+500 twice). The blinks add
        // 500+75, 75, 200+75 and 75, so one full cycle lasts 5000 ms.
        mAnimSet = new AnimatorSet();

        // Lens rotate and shut animations
        ObjectAnimator cameraLensRotate1 = ObjectAnimator.ofFloat(cameraLensImageView, "rotation", 0f, 360f);
        cameraLensRotate1.setDuration(500);
        cameraLensRotate1.setStartDelay(1500);
        ObjectAnimator cameraLensRotate2 = ObjectAnimator.ofFloat(cameraLensImageView, "rotation", 0f, 360f);
        cameraLensRotate2.setDuration(500);
        cameraLensRotate2.setStartDelay(500);
        ObjectAnimator cameraLensRotate3 = ObjectAnimator.ofFloat(cameraLensImageView, "rotation", 0f, 360f);
        cameraLensRotate3.setDuration(500);
        cameraLensRotate3.setStartDelay(500);

        // Scaling Y to 0 and back to 1 closes and reopens the lens image like a shutter, done
        // twice.
        ObjectAnimator cameraLensShut1 = ObjectAnimator.ofFloat(cameraLensImageView, "scaleY", 1f, 0f);
        cameraLensShut1.setDuration(75);
        cameraLensShut1.setStartDelay(500);
        ObjectAnimator cameraLensShut2 = ObjectAnimator.ofFloat(cameraLensImageView, "scaleY", 0f, 1f);
        cameraLensShut2.setDuration(75);
        ObjectAnimator cameraLensShut3 = ObjectAnimator.ofFloat(cameraLensImageView, "scaleY", 1f, 0f);
        cameraLensShut3.setDuration(75);
        cameraLensShut3.setStartDelay(200);
        ObjectAnimator cameraLensShut4 = ObjectAnimator.ofFloat(cameraLensImageView, "scaleY", 0f, 1f);
        cameraLensShut4.setDuration(75);

        mAnimSet.playSequentially(cameraLensRotate1, cameraLensRotate2, cameraLensRotate3, cameraLensShut1, cameraLensShut2, cameraLensShut3, cameraLensShut4);

        setContentView(v);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Restarting the set whenever it ends makes an endless loop. A new listener is added on
        // every resume, so onPause has to remove it, or each resume would add one more restart per
        // cycle.
        mAnimSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                mAnimSet.start();
            }
        });
        // Start Animation
        mAnimSet.start();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mAnimSet != null)
        {
            // Removing the listeners stops the loop from restarting. The cycle already running is
            // left to finish.
            mAnimSet.removeAllListeners();
        }
    }


    public interface CameraRemovalListener
    {
        void removeCurrentCamera();
    }
}
