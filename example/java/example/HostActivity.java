package example;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import ui.fragments.LoyaltyFragment;

/**
 * The host app's screen: it embeds the SDK's loyalty screen.
 */
public class HostActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), LoyaltyFragment.newInstance())
                    .commitNow();
        }
    }
}
