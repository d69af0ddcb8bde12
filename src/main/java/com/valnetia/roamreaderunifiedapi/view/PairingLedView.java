/*
 * A compound view that inflates a four-LED layout into itself, sizes and spaces the LEDs from XML
 * attributes, and plays timed on/off patterns. initView reads the attributes into fields,
 * onFinishInflate applies them to the child views, and show drives applySequence. applySequence
 * posts each colour change to the view's queue, while the Runner task waits between steps.
 */
package com.valnetia.roamreaderunifiedapi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenterio.commerce.roam.R;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

public class PairingLedView extends LinearLayout {

    /**
     * Only compared with LinearLayout.HORIZONTAL; any other value takes the vertical path in
     * onFinishInflate.
     */
    private int ledOrientation;
    private int ledSize;
    private int ledGapSize;

    private LinearLayout ledWrapper;
    /**
     * Ends up as this view itself, because inflate with a root and attachToRoot true returns that
     * root.
     */
    private LinearLayout inflatedLayout = null;
    private View redLedView = null;
    private View blueLedView = null;
    private View orangeLedView = null;
    private View yellowLedView = null;

    public PairingLedView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public PairingLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public PairingLedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        int defaultLedSize = getResources().getDimensionPixelSize(R.dimen.default_led_size);
        int defaultLedGapSize = getResources().getDimensionPixelSize(R.dimen.default_led_gap_size);
        inflatedLayout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pairing_led, this, true);

        ledWrapper = (LinearLayout) inflatedLayout.findViewById(R.id.ledWrapper);
        redLedView = inflatedLayout.findViewById(R.id.redLed);
        blueLedView = inflatedLayout.findViewById(R.id.blueLed);
        orangeLedView = inflatedLayout.findViewById(R.id.orangeLed);
        yellowLedView = inflatedLayout.findViewById(R.id.yellowLed);

        // Attributes missing from XML, or the null set from the one-argument constructor, fall
        // back to horizontal and the default dimensions. recycle must come after the last read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PairingLedView, defStyle,
                0);
        ledOrientation = a.getInt(R.styleable.PairingLedView_ledOrientation,
                LinearLayout.HORIZONTAL);
        ledSize = a.getDimensionPixelSize(R.styleable.PairingLedView_ledSize, defaultLedSize);
        ledGapSize = a
                .getDimensionPixelSize(R.styleable.PairingLedView_ledGapSize, defaultLedGapSize);
        a.recycle();
    }


    /**
     * Each setter repaints one LED's background, so that background must be a GradientDrawable or
     * the cast throws; off is opaque black.
     */
    private void setBlueLedOn(boolean isBlueOn) {
        // blue = 0x3300FF
        // solid_black = 0x000000
        int color = isBlueOn ? 0xff3300ff : 0xff000000;
        GradientDrawable shapeDrawable = (GradientDrawable) blueLedView.getBackground();
        // mutate gives this view its own drawable state, so recolouring does not spread to other
        // views that share the same background resource.
        shapeDrawable.mutate();
        shapeDrawable.setColor(color);
        blueLedView.setBackground(shapeDrawable);
    }

    private void setOrangeLedOn(boolean isOrangeOn) {
        // bright_orange = 0xffffbb33
        // solid_black = 0x000000
        int color = isOrangeOn ? 0xffffbb33 : 0xff000000;
        GradientDrawable shapeDrawable = (GradientDrawable) orangeLedView.getBackground();
        shapeDrawable.mutate();
        shapeDrawable.setColor(color);
        orangeLedView.setBackground(shapeDrawable);
    }

    private void setRedLedOn(boolean isRedOn) {
        // bright_red = 0xffff0033
        // solid_black = 0x000000
        int color = isRedOn ? 0xffff0033 : 0xff000000;
        GradientDrawable shapeDrawable = (GradientDrawable) redLedView.getBackground();
        shapeDrawable.mutate();
        shapeDrawable.setColor(color);
        redLedView.setBackground(shapeDrawable);
    }

    private void setYellowLedOn(boolean isYellowOn) {
        // bright_yellow = 0xffffff33
        // solid_black = 0x000000
        int color = isYellowOn ? 0xffffff33 : 0xff000000;
        GradientDrawable shapeDrawable = (GradientDrawable) yellowLedView.getBackground();
        shapeDrawable.mutate();
        shapeDrawable.setColor(color);
        yellowLedView.setBackground(shapeDrawable);
    }

    /**
     * Runs when this view is itself inflated from XML; a view built in code never gets these size,
     * gap and orientation settings.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Set LED orientation
        ledWrapper.setOrientation(ledOrientation);

        // Set LED view params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ledSize, ledSize);
        // Every LED first gets square ledSize params, so the LED left out of the margin step below
        // still gets its size.
        redLedView.setLayoutParams(params);
        orangeLedView.setLayoutParams(params);
        yellowLedView.setLayoutParams(params);
        blueLedView.setLayoutParams(params);

        // Set LED view gap size considering horizontal or vertical orientation
        if (ledOrientation == LinearLayout.HORIZONTAL) {
            // Horizontal: red, orange and yellow get a right margin, and blue keeps the
            // margin-free params.
            params = new LinearLayout.LayoutParams(ledSize, ledSize);
            params.setMargins(0, 0, ledGapSize, 0);
            redLedView.setLayoutParams(params);
            orangeLedView.setLayoutParams(params);
            yellowLedView.setLayoutParams(params);
        } else {
            // Vertical: every LED but red gets a top margin, and the wrapper is rotated 180
            // degrees, which reverses the drawn order.
            params = new LinearLayout.LayoutParams(ledSize, ledSize);
            params.setMargins(0, ledGapSize, 0, 0);
            ledWrapper.setRotation(180);
            orangeLedView.setLayoutParams(params);
            yellowLedView.setLayoutParams(params);
            blueLedView.setLayoutParams(params);
        }

        turnAllLedsOn();
    }

    /**
     * Lights all LEDs for 2000 ms, turns them off for 200 ms, holds each sequence 500 ms and ends
     * all off, so three sequences take about 2000 + 200 + 3 * 500 = 3700 ms. A null list throws
     * once the loop starts.
     */
    public void show(final List<LedSequence> ledSequenceList) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                turnAllLedsOn();
                sleepMillis(2000);
                turnAllLedsOff();
                sleepMillis(200);

                for (LedSequence sequence : ledSequenceList) {
                    applySequence(sequence);
                    sleepMillis(500);
                }

                turnAllLedsOff();
            }
        });
    }

    /**
     * Posting puts every view change on the UI thread whichever thread calls this, and all four
     * setters run in one step, so a pattern is never shown half applied.
     */
    private void applySequence(final LedSequence sequence) {
        inflatedLayout.post(new Runnable() {
            @Override
            public void run() {
                setRedLedOn(sequence.isRedOn());
                setOrangeLedOn(sequence.isOrangeOn());
                setYellowLedOn(sequence.isYellowOn());
                setBlueLedOn(sequence.isBlueOn());
            }
        });
    }

    private void turnAllLedsOff() {
        applySequence(LedSequence.ALL_OFF);
    }

    private void turnAllLedsOn() {
        applySequence(LedSequence.ALL_ON);
    }

    /**
     * An interrupt only ends the current pause early and prints a stack trace; the sequence
     * carries on.
     */
    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
