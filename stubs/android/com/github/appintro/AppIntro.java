// Stand-in for AppIntro (com.github.appintro), which no registry here serves: shows the added
// slides one at a time with Skip, Next and Done; Skip and Done call the two hooks.
package com.github.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the AppIntro library, whose slides sit in a swipeable pager with a page indicator, this
 * stub shows one slide at a time by replacing the fragment in a plain container, so slides change
 * only through the Next button.
 */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private FrameLayout container;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, "Skip", v -> onSkipPressed(currentSlide()));
        nextButton = addButton(buttons, "Next", v -> showSlide(current + 1));
        doneButton = addButton(buttons, "Done", v -> onDonePressed(currentSlide()));
        root.addView(buttons);
        setContentView(root);
    }

    private Button addButton(LinearLayout bar, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    protected void addSlide(Fragment slide) {
        slides.add(slide);
        if (current < 0) {
            showSlide(0);
        } else {
            updateButtons();
        }
    }

    private void showSlide(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commit();
        updateButtons();
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    private Fragment currentSlide() {
        return current < 0 ? null : slides.get(current);
    }

    protected void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }
}
