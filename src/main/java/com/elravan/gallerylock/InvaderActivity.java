/*
 * Shows photos stored as files in an "invaders" folder on external storage, and lets the user turn
 * the feature on or off, view the photos full screen and delete them. initContent binds the views,
 * attaches an InvaderAdapter and calls refreshInvaders. On an unpaid install whose trial has run
 * out, or while the "invader" setting is false, refreshInvaders loads nothing; otherwise it loads
 * the files into invaders and sorts them. That one list is handed to the list adapter, to the
 * pager adapter made in onItemClick and to every delete path, each of which removes entries in
 * place and then updates the count text.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.Analytics;
import com.elravan.gallerylock.adapter.ImagePagerAdapter;
import com.elravan.gallerylock.adapter.InvaderAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.model.TimedPath;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class InvaderActivity extends BaseActivity implements View.OnClickListener, InvaderAdapter.InvaderListener
{
    private TextView switchStateText, numOfInvaderText, tryTipText, noInvaderText;
    private ImageView switchKeyImage, deleteItemImage;
    private ViewPager viewPager;
    private LinearLayout deleteAllLayout, tryTipLayout;
    private RecyclerView recycler;
    private InvaderAdapter listAdapter;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Null until refreshInvaders runs with the feature on. The same list object is given to both
     * adapters, and the delete methods remove from it in place.
     */
    private ArrayList<TimedPath> invaders;

    @Override
    protected void onCreate(Bundle savedState)
    {
        invaders = null;
        super.onCreate(savedState);
        setContentView(R.layout.activity_invader);
        // The activity is registered with App here and removed again in onDestroy, so these two
        // calls must stay paired.
        App.getInstance().addActivity(this);
        Analytics.logEvent("入侵者页", "页面展示", "", 1);
        initContent();
    }

    @Override
    protected void initContent()
    {
        noInvaderText = (TextView) findView(R.id.noInvader);
        deleteAllLayout = (LinearLayout) findView(R.id.layoutDeleteAll);
        switchStateText = (TextView) findView(R.id.invaderSwitchState);
        switchKeyImage = (ImageView) findView(R.id.invaderSwitchKey);
        recycler = (RecyclerView) findView(R.id.recycleView);
        viewPager = (ViewPager) findView(R.id.viewPager);
        numOfInvaderText = (TextView) findView(R.id.numOfInvader);
        tryTipLayout = (LinearLayout) findView(R.id.layoutTryTip);
        tryTipText = (TextView) findView(R.id.tryTipText);
        deleteItemImage = (ImageView) findView(R.id.deleteItem);
        // The list adapter exists before refreshInvaders runs, so refreshInvaders normally takes
        // its setItems branch.
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        listAdapter = new InvaderAdapter(this);
        listAdapter.setListener(this);
        recycler.setAdapter(listAdapter);
        bindClickListeners();
        refreshInvaders();
    }

    /**
     * Sets the label, the switch image and the empty message together; the empty message shows
     * only while the switch is off.
     */
    private void updateSwitchState(boolean on)
    {
        if (on)
        {
            switchStateText.setText(R.string.opened);
            switchKeyImage.setImageResource(R.mipmap.slide_on);
            noInvaderText.setVisibility(View.GONE);
        }
        else
        {
            switchStateText.setText(R.string.closed);
            switchKeyImage.setImageResource(R.mipmap.slide_off);
            noInvaderText.setVisibility(View.VISIBLE);
        }
    }

    private void bindClickListeners()
    {
        deleteAllLayout.setOnClickListener(this);
        switchKeyImage.setOnClickListener(this);
        deleteItemImage.setOnClickListener(this);

        // Even an empty listener makes the message clickable, so taps on it are consumed and do
        // not reach views behind it.
        noInvaderText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
    }

    private void refreshInvaders()
    {
        // The trial check comes first. An unpaid install whose trial has ended shows the switch
        // off whatever the stored setting says, and no list is loaded.
        if (!(PaymentState.isPaid(this)))
        {
            if (isExpired(getTryDays(this)))
            {
                updateSwitchState(false);
                return;
            }
        }

        // The setting defaults to false, so the feature starts off until the switch is tapped.
        boolean invaderEnabled = (boolean) AppUtils.getSetting(this, "invader", false);
        if (!invaderEnabled)
        {
            updateSwitchState(false);
            return;
        }

        updateSwitchState(true);
        invaders = loadInvaders();
        // The format string receives the photo count; for example, three files give 3.
        numOfInvaderText.setText(String.format(getString(R.string.numInvaders), invaders.size()));
        if (listAdapter != null)
        {
            listAdapter.setItems(invaders);
        }
        else
        {
            listAdapter = new InvaderAdapter(this, invaders);
            recycler.setAdapter(listAdapter);
        }
    }

    /**
     * Returns an empty list, never null, when the folder is missing or empty, or when listFiles
     * returns null on an I/O error. Subfolders are skipped, and the remaining entries are sorted
     * in TimedPath's natural order.
     */
    private ArrayList<TimedPath> loadInvaders()
    {
        ArrayList<TimedPath> invaders = new ArrayList<>();
        String dirPath = AppUtils.getSdCardPath() + "invaders";
        File dir = new File(dirPath);

        if (!dir.exists())
        {
            return invaders;
        }

        File[] files = dir.listFiles();
        if (files != null && files.length != 0)
        {
            for (File file : files)
            {
                if (file.isFile())
                {
                    // Each entry keeps its absolute path, which the delete methods later use to
                    // remove the file, and its modification time.
                    invaders.add(new TimedPath(file.getAbsolutePath(), file.lastModified()));
                }
            }

            Collections.sort(invaders);
        }
        return invaders;
    }

    public void onBack(View view)
    {
        onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.layoutDeleteAll:
                confirmDeleteAll();
                break;

            // On an unpaid install with an ended trial, tapping the switch opens TipDialog instead
            // of toggling; confirming the dialog opens AdvancedActivity through onTip(null).
            case R.id.invaderSwitchKey:
                if (!PaymentState.isPaid(this))
                {
                    if (isExpired(getTryDays(this)))
                    {
                        new TipDialog(this).show().setListener(new TipDialog.TipDialogListener()
                        {
                            @Override
                            public void onConfirm()
                            {
                                onTip(null);
                            }
                        });
                        return;
                    }
                }

                boolean invaderEnabled = (boolean) AppUtils.getSetting(this, "invader", false);
                // Turning the feature on saves the setting and reloads from disk. Turning it off
                // empties the shared list in place and hands the empty list to the adapter; the
                // files stay on disk.
                if (!invaderEnabled)
                {
                    AppUtils.saveSetting(this, "invader", true);
                    updateSwitchState(true);
                    refreshInvaders();
                }
                else
                {
                    AppUtils.saveSetting(this, "invader", false);
                    updateSwitchState(false);
                    if (listAdapter != null)
                    {
                        if (invaders != null)
                        {
                            invaders.clear();
                        }
                        listAdapter.setItems(invaders);
                    }
                }
                break;

            case R.id.deleteItem:
                confirmDeleteCurrent();
                break;
        }
    }

    private void confirmDeleteAll()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteTitle)
                .setMessage(R.string.deleteSubtitle)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteAll();
                    }
                })
                .create();
        dialog.show();
    }

    private void confirmDeleteCurrent()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.deleteTitle)
                .setMessage(R.string.deleteSubtitle)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteCurrent();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Removes the photo currently shown in the pager. Pager positions match indexes in invaders
     * because onItemClick builds the pager adapter over that same list, so page 2 is item 2. Any
     * exception, such as an index outside the list, is caught and printed.
     */
    private void deleteCurrent()
    {
        try
        {
            int currentIndex = viewPager.getCurrentItem();
            TimedPath timedPath = invaders.get(currentIndex);
            if (timedPath == null)
            {
                return;
            }
            invaders.remove(timedPath);
            new File(timedPath.path).delete();
            if (listAdapter != null)
            {
                listAdapter.setItems(invaders);
            }
            numOfInvaderText.setText(String.format(getString(R.string.numInvaders), invaders.size()));
            if (pagerAdapter != null)
            {
                pagerAdapter.notifyDataSetChanged();
            }
            // Once the last photo is gone, the pager is hidden and the list shows again.
            if (invaders == null || invaders.size() == 0)
            {
                viewPager.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void deleteAll()
    {
        try
        {
            // When no list is loaded, or the list is empty, nothing happens, not even the progress
            // dialog.
            if (invaders == null)
            {
                return;
            }
            if (invaders.size() == 0)
            {
                return;
            }
            showProgress("", getString(R.string.beingDelete));
            // The loop runs over a copy because removing from invaders while iterating over it
            // would throw ConcurrentModificationException.
            ArrayList<TimedPath> copy = new ArrayList<>(invaders);
            for (TimedPath timedPath : copy)
            {
                new File(timedPath.path).delete();
                invaders.remove(timedPath);
            }
            if (listAdapter != null)
            {
                listAdapter.setItems(invaders);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        // This line sits after the try block, so the progress dialog is hidden even when an
        // IndexOutOfBoundsException was caught; the count is then set to 0 directly.
        hideProgress();
        numOfInvaderText.setText(String.format(getString(R.string.numInvaders), 0));
    }

    @Override
    public void onItemClick(int pos, TimedPath item)
    {
        // Builds a fresh pager adapter over the shared list each time. The start page is the
        // tapped item's index in invaders, and a negative pos starts at the first photo instead.
        pagerAdapter = new ImagePagerAdapter(this, invaders);
        viewPager.setAdapter(pagerAdapter);

        int i = invaders.indexOf(item);
        if (pos < 0)
        {
            i = 0;
        }
        viewPager.setCurrentItem(i);
        viewPager.setVisibility(View.VISIBLE);
        deleteItemImage.setVisibility(View.VISIBLE);
    }

    // Days left of the seven-day trial; the start time is stored on first use
    public int getTryDays(Context c)
    {
        // The default of -1 means no trial has started, so the first call stores the current time.
        // The result is 7 minus what AppUtils.daysSince reports: if it reports 3, 4 days remain;
        // at 8 it gives -1.
        long tryingTime = (long) AppUtils.getSetting(c, "invaderTryTime", -1l);
        if (tryingTime == -1)
        {
            AppUtils.saveSetting(c, "invaderTryTime", tryingTime = System.currentTimeMillis());
            return (int) (7 - AppUtils.daysSince(tryingTime));
        }
        else
        {
            return (int) (7 - AppUtils.daysSince(tryingTime));
        }
    }

    public boolean isExpired(int tryDays)
    {
        // With values from getTryDays, a negative result means more than seven days have passed,
        // and a result above 7 means daysSince was negative. Day 7 gives 0, which does not count
        // as expired.
        return tryDays > 7 || tryDays < 0;
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the full-screen pager and its delete icon. Only when the pager is
        // already hidden does it set PaymentState.unlocked and leave the screen.
        if (viewPager.getVisibility() == View.VISIBLE)
        {
            viewPager.setVisibility(View.GONE);
            deleteItemImage.setVisibility(View.GONE);
        }
        else
        {
            PaymentState.unlocked = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onDeleteClick(int pos, TimedPath item)
    {
        // Called by the list adapter with the row's position. The entry is removed from the shared
        // list and its file deleted, and only that position is reported to the adapter rather than
        // resetting all items.
        try
        {
            invaders.remove(item);
            new File(item.path).delete();
            if (listAdapter != null)
            {
                listAdapter.notifyItemRemoved(pos);
            }
            if (invaders != null)
            {
                numOfInvaderText.setText(String.format(getString(R.string.numInvaders), invaders.size()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paid installs hide the trial tip. Otherwise the tip shows the days left, clamped to 0
        // once the trial has expired, so an ended trial never shows a negative count.
        if ((PaymentState.isPaid(this)))
        {
            if (tryTipLayout != null)
            {
                tryTipLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            int tryDays = getTryDays(this);

            if (isExpired(tryDays))
            {
                tryDays = 0;
            }
            if (tryTipText != null)
            {
                tryTipText.setText(getString(R.string.tryTip, tryDays));
            }
        }

    }

    public void onTip(View view)
    {
        // Opens AdvancedActivity with the "TAG" extra. The View parameter is not read, so
        // TipDialog's confirm passes null.
        startActivity(new Intent(this, AdvancedActivity.class).putExtra("TAG", "tag"));
    }

    @Override
    protected void onDestroy()
    {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
