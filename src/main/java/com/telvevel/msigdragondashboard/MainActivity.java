/*
 * Main screen shown once a server is chosen. It reads the server and client details passed in the
 * launching intent, builds a custom toolbar sized from the screen, wires a slide-out menu held by
 * MainLayout and hosts a CarouselFragment in the container. Toolbar labels are shrunk one pixel at
 * a time by a recursive measurement until each fits its slot. Menu rows open store, help or
 * feedback pages, and each selection closes the menu afterwards.
 */
package com.telvevel.msigdragondashboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.Socket;

public class MainActivity extends ActionBarActivity
{
    public CarouselFragment carouselFragment;
    Button btnUnlink, btMenu;

    public String serverIP;
    public String serverName;
    public String clientIP;
    public String dragonCenterVersion;

    public int tunerColorTheme;
    public int tunerColorThemeIndex;
    public int tunerLEDTheme;
    public int tunerLEDThemeIndex;
    public int tunerShiftMode;
    public int tunerShiftModeIndex;

    public Socket socket;

    /**
     * These values are compared with list row positions in onMenuItemClick and in the adapter;
     * rows 0, 1 and 2 are rate, help and feedback, following the order of the menu_items array.
     */
    private static final int MSI_APP = -1;
    private static final int RATE_APP = 0;
    private static final int HELP = 1;
    private static final int SEND_FEEDBACK = 2;

    private ListView lvMenu;
    private String[] lvMenuItems;
    private String[] lvFunctionItems;

    // Toolbar variables
    public Toolbar toolbar;
    MainLayout mainLayout;
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener()
    {
        // Always returns true, so every toolbar menu click is reported as handled; the settings
        // item only builds a message string.
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            String msg = "";
            switch (item.getItemId())
            {
                case R.id.action_settings:
                    msg += "Click setting";
                    break;
            }

            if (!msg.equals(""))
            {

            }
            return true;
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        try
        {

            // Each extra is null when absent. A null ServerName throws at indexOf and is only
            // logged, so the content view is not set.
            serverIP = getIntent().getStringExtra("ServerIP");
            serverName = getIntent().getStringExtra("ServerName");
            clientIP = getIntent().getStringExtra("ClientIP");
            dragonCenterVersion = getIntent().getStringExtra("DragonCenterVersion");
            socket = new Socket();

            int index = serverName.indexOf("\u0010");

            if (index >= 0)
                serverName = serverName.substring(index + 1);
            LayoutInflater inflater = getLayoutInflater();

            mainLayout = (MainLayout) inflater.inflate(R.layout.activity_main, null);

            setContentView(mainLayout);
            mainLayout.thisActivity = this;

        } catch (Exception ex)
        {
            Log.d("create", ex.toString());
        }


        lvMenuItems = getResources().getStringArray(R.array.menu_items);

        lvMenu = (ListView) findViewById(R.id.activity_main_menu_listview);
        lvMenu.setAdapter(new SlideMenuArrayAdapter(this, lvMenuItems));
        lvMenu.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Row clicks go to the private onMenuItemClick overload by position, not to the
                // toolbar listener of the same name.
                onMenuItemClick(parent, view, position, id);
            }
        });

        // Unlink button
        btnUnlink = (Button) findViewById(R.id.btnUnlink);
        btnUnlink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the menu first, then returns to ConnectActivity. FLAG_ACTIVITY_CLEAR_TOP
                // finishes the activities above an existing ConnectActivity in the task.
                toggleMenu(v);
                Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // Replace default actionbar with custom toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(null);
        toolbar.setOnMenuItemClickListener(onMenuItemClick);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                 mainLayout.toggleMenu();
            }
        });

        // The toolbar's default children are removed so that the inflated custom bar is its only
        // content.
        toolbar.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.custom_actionbar, null);
        RelativeLayout layoutEditLeave = (RelativeLayout) v.findViewById(R.id.layoutEditLeave);
        RelativeLayout layoutTitle = (RelativeLayout) v.findViewById(R.id.layoutTitle);
        RelativeLayout layoutTuner = (RelativeLayout) v.findViewById(R.id.layoutTuner);
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float width = outMetrics.widthPixels;
        float height = outMetrics.heightPixels;

        // The toolbar spans the screen width and takes Constants.scaleToolbar of the screen
        // height. Its three slots split that width 23%, 54% and 23%, so on a 1080 px wide screen
        // they get 248, 583 and 248 px after truncation.
        ViewGroup.LayoutParams toolbarParams = toolbar.getLayoutParams();
        toolbarParams.width = (int) width;
        toolbarParams.height = (int) (height * Constants.scaleToolbar);
        toolbar.setLayoutParams(toolbarParams);

        ViewGroup.LayoutParams editLayoutParams = layoutEditLeave.getLayoutParams();
        editLayoutParams.width = (int) (toolbarParams.width * 0.23);
        layoutEditLeave.setLayoutParams(editLayoutParams);

        ViewGroup.LayoutParams titleLayoutParams = layoutTitle.getLayoutParams();
        titleLayoutParams.width = (int) (toolbarParams.width * 0.54);
        layoutTitle.setLayoutParams(titleLayoutParams);

        ViewGroup.LayoutParams tunerLayoutParams = layoutTuner.getLayoutParams();
        tunerLayoutParams.width = (int) (toolbarParams.width * 0.23);
        layoutTuner.setLayoutParams(tunerLayoutParams);

        toolbar.addView(v);

        TextView tvToolbarTitle = (TextView) toolbar.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(R.string.system_monitor);

        Button btnTuner = (Button) toolbar.findViewById(R.id.btnTuner);

        Button btnEdit = (Button) toolbar.findViewById(R.id.btnEdit);
        // Only the edit button is visible at start; the tuner and leave buttons stay in the layout
        // but hidden, so their slots keep their space.
        btnTuner.setVisibility(View.INVISIBLE);
        btnEdit.setVisibility(View.VISIBLE);

        Button btnLeave = (Button) toolbar.findViewById(R.id.btnLeave);
        btnLeave.setVisibility(View.INVISIBLE);

        // Show button line with LEAVE icon
        Drawable drawable = getResources().getDrawable(R.drawable.leave_button);
        // Bounds are set to a quarter of the icon's intrinsic size. sd.getDrawable returns this
        // same drawable, and setCompoundDrawables draws it with those bounds.
        // TuneStringSizeToFitTextView subtracts the same quarter width from the space left for
        // text.
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.25f), (int) (drawable.getIntrinsicHeight() * 0.25f));
        ScaleDrawable sd = new ScaleDrawable(drawable, Gravity.FILL, 1f, 1f);
        btnLeave.setCompoundDrawables(sd.getDrawable(), null, null, null);

        String editString = getResources().getString(R.string.edit);
        String doneString = getResources().getString(R.string.done);

        int editWidth = GetStringWidth(btnEdit, editString);
        int doneWidth = GetStringWidth(btnEdit, doneString);

        // The edit button can show either label, so its size is tuned against the wider one and
        // the narrower one then fits too.
        if (editWidth > doneWidth)
            TuneStringSizeToFitTextView(btnEdit, editString, editLayoutParams.width);
        else
            TuneStringSizeToFitTextView(btnEdit, doneString, editLayoutParams.width);

        String leaveString = getResources().getString(R.string.action_leave);
        TuneStringSizeToFitTextView(btnLeave, leaveString, tunerLayoutParams.width);

        String disconnectString = getResources().getString(R.string.unlink);
        // getWidth is read before the first layout pass and is usually 0. The layout params width
        // is then used, and if that is not positive either, no shrinking happens.
        TuneStringSizeToFitTextView(btnUnlink, disconnectString, btnUnlink.getWidth());

        // On a fresh start a new carousel is added. After recreation the FragmentManager has
        // already restored the fragments, and the first one is taken as the carousel.
        if (savedInstanceState == null)
        {
            initScreen();
        } else
        {
            carouselFragment = (CarouselFragment) getSupportFragmentManager().getFragments().get(0);
        }


    }

    /**
     * Measures the tight pixel bounds of the text with the button's current paint, so the result
     * changes with the button's current text size.
     */
    private int GetStringWidth(Button btn, String sInput)
    {
        Rect bounds = new Rect();

        Paint textPaint = btn.getPaint();
        textPaint.getTextBounds(sInput, 0, sInput.length(), bounds);
        return bounds.width();

    }

    /**
     * Shrinks the button's text by 1 px per recursive call until the measured text width is no
     * more than the available width minus one text size, then returns the final text width.
     * Available width is the layout params width, or widthLimit when that is MATCH_PARENT,
     * WRAP_CONTENT or 0. Example: with 200 px available, size 30 px and text 190 px wide, 190 >
     * 170, so the size becomes 29 and the text is measured again. A non-positive available width
     * returns at once without shrinking.
     */
    private int TuneStringSizeToFitTextView(Button button, String sInput, int widthLimit)
    {
        // Get the text bounds using a Rect object.
        Rect bounds = new Rect();

        Paint textPaint = button.getPaint();
        textPaint.getTextBounds(sInput, 0, sInput.length(), bounds);

        int width = bounds.width();

        int viewWidth = button.getLayoutParams().width;

        if (viewWidth <= 0)
            viewWidth = widthLimit;

        Drawable[] drawables = button.getCompoundDrawables();

        int textSizePX;
        int drawableleftWidth = 0;

        // Any left compound drawable is taken to be the leave icon at quarter size, and its width
        // is removed from the space for text.
        if (drawables.length > 0 && drawables[0] != null)
        {

            Drawable drawable = getResources().getDrawable(R.drawable.leave_button);
            drawableleftWidth = (int) (drawable.getIntrinsicWidth() * 0.25f);
            viewWidth -= drawableleftWidth;
        }

        if (width > viewWidth - (int) button.getTextSize() && viewWidth > 0)
        {
            textSizePX = (int) button.getTextSize();
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizePX - 1));
            // The drawable width is added back because the next call subtracts it again.
            // getTextSize is truncated to int first, so 30.6 px becomes 29 px.
            width = TuneStringSizeToFitTextView(button, sInput, viewWidth + drawableleftWidth);
        }

        return width;
    }

    private void initScreen()
    {
        carouselFragment = new CarouselFragment(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, carouselFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void toggleMenu(View v)
    {
        mainLayout.toggleMenu();
    }

    /**
     * position indexes lvMenuItems; a position with no matching case only closes the menu.
     */
    private void onMenuItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String s = lvMenuItems[position];
        Intent intent;
        switch (position)
        {
            case RATE_APP:

                final String appPackageName = getPackageName(); // 取得目前app的package name
                try
                {
                    // 開啟Google Play商店
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe)
                {
                    // 若手機沒有安裝Google Play商店，則開啟瀏覽器進入Google Play商店該app的網頁
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                break;

            case HELP:
                // Help and feedback open the in-app WebActivity, which receives the page address
                // in the URL extra.
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("URL", "http://app.vendor.example/dragon-dashboard/help/");
                startActivity(intent);
                break;

            case SEND_FEEDBACK:
                Intent intentFeedback = new Intent(this, WebActivity.class);
                intentFeedback.putExtra("URL", "http://app.vendor.example/dragon-dashboard/feedback");
                startActivity(intentFeedback);
                break;

            case MSI_APP:

                // Opens the store developer page and falls back to the web page when no app
                // handles the market scheme, as RATE_APP does.
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://developer?id=Example Vendor Co.")));
                } catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Example Vendor Co.")));

                }

                break;

        }


        mainLayout.toggleMenu();
    }

    @Override
    public void onBackPressed()
    {
        // An open menu takes the back press first. Next the carousel may consume it by returning
        // true. Otherwise the default back runs and the navigation icon is cleared.
        if (mainLayout.isMenuShown())
            mainLayout.toggleMenu();
        else if (!carouselFragment.onBackPressed())
        {
            super.onBackPressed();
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * getView is overridden, so rows come from item_slide_menu, reusing convertView when one is
     * given, instead of the layout id 0 passed to the base class.
     */
    public class SlideMenuArrayAdapter extends ArrayAdapter<String>
    {
        private final Context context;
        private final String[] values;

        public SlideMenuArrayAdapter(Context context, String[] values)
        {
            super(context, 0, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_slide_menu, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.tvMenuItem);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivMenuItem);
            textView.setText(values[position]);

            // The icon is picked by row position with the same constants as the click handler, so
            // text and icon both follow the menu_items order.
            switch (position)
            {
                case MSI_APP:
                    imageView.setImageResource(R.drawable.menu_msi_app);
                    break;
                case RATE_APP:
                    imageView.setImageResource(R.drawable.menu_rate_app);
                    break;
                case HELP:
                    imageView.setImageResource(R.drawable.menu_help);
                    break;
                case SEND_FEEDBACK:
                    imageView.setImageResource(R.drawable.menu_send_feedback);
                    break;


            }

            return convertView;
        }
    }
}
