/*
 * Shows a dialog where the user ticks which network paths to use, polls a backend every 1000 ms
 * for live availability and traffic rates, and persists the choice only when Save is pressed. A
 * Backend supplies the saved selection, live snapshots, a discovery lease, saving and speed-test
 * setup; the default one routes these to ConnectionSelection, ConnectionNetworks,
 * ConnectionChanges, BandwidthSettings and DownloadSettingsDialog. The Controller builds the views
 * and listens to the activity's lifecycle, so polling and the lease stop when the activity pauses
 * and start again when it resumes. Saving while a ticked path is unavailable goes through a second
 * dialog that rechecks status before persisting.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-app connection selection dialog: live status and explicit save. */
final class ConnectionsDialog {
    /**
     * Seam between the dialog and the platform: retain returns a lease that stop closes, and setup
     * receives the callback to run once it finishes.
     */
    interface Backend {
        Set<ConnectionSelection.Path> selected(); Snapshot snapshot();
        AutoCloseable retain(); void save(Set<ConnectionSelection.Path> selected); boolean configured(ConnectionSelection.Path path); void setup(Runnable done);
    }
    /**
     * Snapshot carries the app-wide traffic totals and whether Android picks the network itself,
     * which switches the total-traffic heading.
     */
    record Snapshot(List<State> states, boolean automatic, double down, double up) {}
    /**
     * In refresh, available decides membership in the ready set, working separates "Recent
     * traffic" from "Ready", and message can replace the USB or Ethernet status.
     */
    record State(ConnectionSelection.Path path, boolean available, boolean working, double down, double up, String message) {}
    private ConnectionsDialog() {} static void show(Activity activity, Runnable changed) {
        // Flattens ConnectionNetworks' live traffic into State records, so the Controller depends
        // only on the Backend types.
        show(activity, new Backend(){public Set<ConnectionSelection.Path> selected(){return ConnectionSelection.selected(activity);}public Snapshot snapshot(){ConnectionNetworks.LiveTraffic t=ConnectionNetworks.get(activity).liveTraffic();return new Snapshot(t.paths().stream().map(s->new State(s.path,s.available,s.working,s.downloadBytesPerSecond,s.uploadBytesPerSecond,s.message)).toList(),t.automatic(),t.down(),t.up());}public AutoCloseable retain(){return ConnectionNetworks.get(activity).retainForWiredDiscovery();}public void save(Set<ConnectionSelection.Path> s){ConnectionChanges.save(activity,s);}public boolean configured(ConnectionSelection.Path p){return BandwidthSettings.pathConfigured(activity,p.key);}public void setup(Runnable r){DownloadSettingsDialog.show(activity,r);}},changed);
    }
    /**
     * Lets a caller supply its own Backend; the Controller registers for lifecycle callbacks when
     * shown and removes them on dismiss.
     */
    static void show(Activity activity, Backend backend, Runnable changed) { new Controller(activity, backend, changed).show(); }
    private static final class Controller implements Application.ActivityLifecycleCallbacks {
        /**
         * Polling and status updates are posted to the main looper because they touch views.
         */
        final Activity activity; final Backend backend; final Runnable changed; final Handler main=new Handler(Looper.getMainLooper());
        final LinearLayout body; final TextView summary; final TextView totalTraffic; final TextView warning; final TextView error; final Button deselectUnavailable; final Button useEthernetCable; final Button phoneDefault; final AlertDialog dialog;
        /**
         * The three maps are filled in by addOption and iterate in enum order. saving blocks a
         * second save while one runs, at most one unavailable-paths dialog is tracked, and closed
         * becomes true on dismiss and short-circuits later work.
         */
        final EnumMap<ConnectionSelection.Path,CheckBox> boxes=new EnumMap<>(ConnectionSelection.Path.class); final EnumMap<ConnectionSelection.Path,TextView> states=new EnumMap<>(ConnectionSelection.Path.class); final EnumMap<ConnectionSelection.Path,TextView> rates=new EnumMap<>(ConnectionSelection.Path.class); AutoCloseable lease; boolean foreground=true; boolean saving; AlertDialog unavailableDialog; boolean closed;
        /**
         * Reschedules itself only while open and in the foreground, so stop just removes the
         * pending post and start restarts the chain.
         */
        final Runnable poll=new Runnable(){@Override public void run(){if(closed||!foreground)return;refresh();main.postDelayed(this,1000);}};
        Controller(Activity activity,Backend backend,Runnable changed){this.activity=activity;this.backend=backend;this.changed=changed;body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(8),dp(20),dp(16));body.setBackgroundColor(BrowserUi.resolve(activity,BrowserActivity.NAVY));
            // The summary, warning and deselect button go straight into body, while the
            // total-traffic line goes into the details column that later sits under "Advanced".
            summary=text("",16,BrowserActivity.MINT);summary.setTag("connections.summary");add(summary,0);LinearLayout details=ConnectionUi.column(activity);details.setTag("connections.details");totalTraffic=text("",13,BrowserActivity.MUTED);totalTraffic.setTag("connections.traffic");ConnectionUi.add(details,totalTraffic,4);warning=text("",13,BrowserUi.WARNING);warning.setTag("connections.warning");warning.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);warning.setVisibility(View.GONE);add(warning,10);deselectUnavailable=ConnectionUi.button(activity,"Deselect unavailable",false);deselectUnavailable.setTag("connections.deselect-unavailable");deselectUnavailable.setVisibility(View.GONE);deselectUnavailable.setOnClickListener(v->deselectUnavailable());add(deselectUnavailable,6);
            // Boxes start from the saved selection; afterwards every refresh compares the ticked
            // boxes with backend.selected() to detect unsaved edits.
            Set<ConnectionSelection.Path> selected=backend.selected();addOption(ConnectionSelection.Path.WIFI,selected,details);addOption(ConnectionSelection.Path.CELLULAR,selected,details);
            // The cable button is created before the USB option because addOption puts it under
            // the USB row; the order of addOption calls is the order the rows appear.
            useEthernetCable=ConnectionUi.button(activity,"Use Ethernet-reported cable",false);useEthernetCable.setVisibility(View.GONE);useEthernetCable.setOnClickListener(v->useDetectedCable());addOption(ConnectionSelection.Path.USB,selected,details);addOption(ConnectionSelection.Path.ETHERNET,selected,details);addOption(ConnectionSelection.Path.BLUETOOTH,selected,details);addOption(ConnectionSelection.Path.WIFI2,selected,details);
            // Unticking each box fires that box's listener, so refresh runs once per change and
            // hides this button once nothing is ticked.
            phoneDefault=ConnectionUi.button(activity,"Use phone default",false);phoneDefault.setOnClickListener(v->boxes.values().forEach(b->b.setChecked(false)));add(phoneDefault,8);
            // startActivity throws at runtime when nothing handles the settings intent, so the
            // toast explains what to do instead.
            Button test=ConnectionUi.button(activity,"Test speed",false);test.setOnClickListener(v->testSpeed());ConnectionUi.add(details,test,12);Button settings=ConnectionUi.button(activity,"Android network settings",false);settings.setOnClickListener(v->{try{activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));}catch(RuntimeException ex){Toast.makeText(activity,"Open your phone’s network settings to connect Wi-Fi, mobile data or Bluetooth tethering.",Toast.LENGTH_LONG).show();}});ConnectionUi.add(details,settings,12);ConnectionUi.add(details,text("Enable USB tethering on the device sharing internet. Wi-Fi 2 needs a second connected network. Mobile data charges may apply. Changing networks can interrupt pages, uploads, casting and sharing.",13,BrowserActivity.MUTED),8);
            ConnectionUi.disclosure(activity,body,"Advanced",details);error=text("",13,BrowserUi.WARNING);error.setTag("connections.error");error.setVisibility(View.GONE);add(error,10);ScrollView scroll=new ScrollView(activity);scroll.addView(body);
            // Save's click listener is replaced after showing so AlertDialog does not close the
            // dialog on its own; save() decides whether to close it. Dismissal, whether by Cancel,
            // save or activity destruction, marks the controller closed, stops polling and
            // unregisters it.
            dialog=new AlertDialog.Builder(activity).setTitle("Connections").setView(scroll).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();dialog.setOnShowListener(d->{ConnectionUi.styleDialog(activity,dialog);dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->save());start();});dialog.setOnDismissListener(d->{closed=true;stop();activity.getApplication().unregisterActivityLifecycleCallbacks(this);});}
        /**
         * Registers before showing so lifecycle events that arrive while the dialog is up reach
         * the controller.
         */
        void show(){activity.getApplication().registerActivityLifecycleCallbacks(this);dialog.show();}
        /**
         * The checkbox and its status go in a row in body, but the rate line goes in details. A
         * tick change calls refresh at once, so unsaved markers update without waiting for the
         * next poll.
         */
        void addOption(ConnectionSelection.Path path,Set<ConnectionSelection.Path> selected,LinearLayout details){LinearLayout row=ConnectionUi.column(activity);add(row,2);CheckBox box=new CheckBox(activity);box.setText(ConnectionSummary.label(path));box.setTextColor(BrowserUi.resolve(activity,BrowserActivity.WHITE));box.setTextSize(16);box.setMinHeight(dp(48));box.setButtonTintList(ColorStateList.valueOf(BrowserUi.resolve(activity,BrowserActivity.MINT)));box.setTag("connection."+path.name());box.setChecked(selected.contains(path));boxes.put(path,box);ConnectionUi.add(row,box,0);TextView status=text("Checking…",13,BrowserActivity.MUTED);status.setPadding(dp(36),0,0,dp(3));status.setTag("status."+path.name());states.put(path,status);ConnectionUi.add(row,status,0);if(path==ConnectionSelection.Path.USB)ConnectionUi.add(row,useEthernetCable,6);TextView rate=text("",13,BrowserActivity.MUTED);rate.setTag("rates."+path.name());rates.put(path,rate);ConnectionUi.add(details,rate,5);box.setOnCheckedChangeListener((b,checked)->refresh());}
        /**
         * Builds an EnumSet from the ticked boxes; Set.equals compares by contents, so it matches
         * the backend's set whatever its implementation.
         */
        EnumSet<ConnectionSelection.Path> selected(){EnumSet<ConnectionSelection.Path> result=EnumSet.noneOf(ConnectionSelection.Path.class);boxes.forEach((path,box)->{if(box.isChecked())result.add(path);});return result;}
        /**
         * A cable counts as detected when Ethernet is available, USB is not and Ethernet is not
         * ticked. Text is reassigned only when it differs, so the polite live-region warning is
         * not re-announced every second. Each path's status comes from availability, saved state
         * and traffic: for example, USB ticked but unsaved, available and idle reads "Available ·
         * Not saved". A status row stays visible if the path is ticked, available, or a USB cable
         * candidate. Rate lines appear only for saved, available paths. If the snapshot throws,
         * fallback texts are shown and the boxes are left as they are.
         */
        void refresh(){if(closed)return;Set<ConnectionSelection.Path> current=selected();Set<ConnectionSelection.Path> saved=backend.selected();boolean unsaved=!current.equals(saved);phoneDefault.setVisibility(current.isEmpty()?View.GONE:View.VISIBLE);try{Snapshot snapshot=backend.snapshot();EnumMap<ConnectionSelection.Path,State> liveStates=new EnumMap<>(ConnectionSelection.Path.class);snapshot.states().forEach(live->liveStates.put(live.path,live));Set<ConnectionSelection.Path> ready=EnumSet.noneOf(ConnectionSelection.Path.class);liveStates.forEach((path,live)->{if(live.available)ready.add(path);});boolean tetherDetected=ready.contains(ConnectionSelection.Path.ETHERNET)&&!ready.contains(ConnectionSelection.Path.USB)&&!current.contains(ConnectionSelection.Path.ETHERNET);useEthernetCable.setVisibility(tetherDetected?View.VISIBLE:View.GONE);ConnectionSummary summary=ConnectionSummary.from(current,ready);String summaryText=unsaved?"Unsaved choices · tap Save":current.isEmpty()?summary.selectionText():summary.availabilityText();if(!summaryText.contentEquals(this.summary.getText()))this.summary.setText(summaryText);String totalTrafficText=(snapshot.automatic()?"Android automatic · total app traffic":"Total app traffic")+"\n"+ConnectionUi.trafficRates(snapshot.down(),snapshot.up());if(!totalTrafficText.contentEquals(totalTraffic.getText()))totalTraffic.setText(totalTrafficText);totalTraffic.setVisibility(View.VISIBLE);String warningText=summary.unavailableWarning();if(!warningText.contentEquals(warning.getText()))warning.setText(warningText);warning.setVisibility(summary.hasUnavailable()?View.VISIBLE:View.GONE);deselectUnavailable.setVisibility(summary.hasUnavailable()&&summary.readyCount>0?View.VISIBLE:View.GONE);deselectUnavailable.setText(summary.unavailablePaths.size()==1?"Deselect "+summary.unavailableNames():"Deselect unavailable");for(Map.Entry<ConnectionSelection.Path,TextView> entry:states.entrySet()){ConnectionSelection.Path path=entry.getKey();State live=liveStates.get(path);boolean isSelected=current.contains(path);boolean isAvailable=live!=null&&live.available;boolean isSaved=saved.contains(path);String value=!isAvailable?"Unavailable":!isSaved?"Available":live.working?"Recent traffic":"Ready";if(live!=null&&!live.working&&(path==ConnectionSelection.Path.USB||path==ConnectionSelection.Path.ETHERNET)&&live.message!=null&&!live.message.isEmpty()&&!"Available".equals(live.message))value=live.message;if(isSelected&&!isSaved)value+=" · Not saved";if(!value.contentEquals(entry.getValue().getText()))entry.getValue().setText(value);entry.getValue().setTextColor(BrowserUi.resolve(activity,isSaved&&isAvailable?BrowserActivity.MINT:BrowserActivity.MUTED));boolean tetherCandidate=path==ConnectionSelection.Path.USB&&(tetherDetected||live!=null&&live.message!=null&&live.message.startsWith("Cable detected"));entry.getValue().setVisibility(isSelected||isAvailable||tetherCandidate?View.VISIBLE:View.GONE);TextView rate=rates.get(path);String rateText=isSaved&&isAvailable?ConnectionSummary.label(path)+" · "+ConnectionUi.trafficRates(live.down(),live.up()):"";if(!rateText.contentEquals(rate.getText()))rate.setText(rateText);rate.setVisibility(rateText.isEmpty()?View.GONE:View.VISIBLE);}}catch(RuntimeException ex){useEthernetCable.setVisibility(View.GONE);summary.setText(unsaved?"Unsaved choices · tap Save":"Connection status unavailable");warning.setText("Connection status could not be checked. Your choices are unchanged.");warning.setVisibility(View.VISIBLE);deselectUnavailable.setVisibility(View.GONE);totalTraffic.setVisibility(View.GONE);for(Map.Entry<ConnectionSelection.Path,TextView>entry:states.entrySet()){entry.getValue().setText("Status unavailable");rates.get(entry.getKey()).setVisibility(View.GONE);}}}
        /**
         * Takes a fresh snapshot rather than the last refresh's. When no ticked path is ready it
         * changes nothing, because unticking the rest would leave an empty selection. Each uncheck
         * also triggers refresh through its listener.
         */
        void deselectUnavailable(){if(closed||!foreground)return;try{Set<ConnectionSelection.Path> ready=EnumSet.noneOf(ConnectionSelection.Path.class);backend.snapshot().states().forEach(live->{if(live.available)ready.add(live.path);});ConnectionSummary summary=ConnectionSummary.from(selected(),ready);if(summary.readyCount==0){refresh();return;}for(ConnectionSelection.Path path:summary.unavailablePaths){boxes.get(path).setChecked(false);}refresh();}catch(RuntimeException ex){refresh();}}
        /**
         * A lease is retained once per foreground period, since stop resets it to null. If
         * retaining fails, an error is shown but polling still starts. Removing the pending poll
         * first keeps onActivityStarted followed by onActivityResumed from running two polling
         * chains.
         */
        void start(){if(closed||!foreground)return;try{if(lease==null)lease=backend.retain();}catch(RuntimeException ex){error.setText("Android could not check the selected connections. You can still save your choices.");error.setVisibility(View.VISIBLE);}main.removeCallbacks(poll);poll.run();}
        /**
         * The speed test runs against saved choices only, so unsaved edits block it; otherwise
         * this dialog closes before setup opens.
         */
        void testSpeed(){if(!foreground||closed)return;if(!selected().equals(backend.selected())){error.setText("Save your choices before testing.");error.setVisibility(View.VISIBLE);return;}dialog.dismiss();backend.setup(changed);}
        /**
         * Errors from closing the lease are ignored, and nulling it lets the next start acquire a
         * new one.
         */
        void stop(){main.removeCallbacks(poll);dismissUnavailable();if(lease!=null){try{lease.close();}catch(Exception ignored){}lease=null;}}
        boolean canAct(){return !closed&&foreground&&!saving&&!activity.isDestroyed()&&dialog.isShowing();}
        /**
         * Refresh first, so the cable button's visibility reflects a fresh snapshot before USB is
         * swapped for Ethernet.
         */
        void useDetectedCable(){if(!canAct())return;refresh();if(useEthernetCable.getVisibility()==View.VISIBLE){boxes.get(ConnectionSelection.Path.USB).setChecked(false);boxes.get(ConnectionSelection.Path.ETHERNET).setChecked(true);}}
        /**
         * Exceptions from the snapshot pass through to the callers, which catch them.
         */
        ConnectionSummary latestSelection(){Set<ConnectionSelection.Path> ready=EnumSet.noneOf(ConnectionSelection.Path.class);backend.snapshot().states().forEach(state->{if(state.available)ready.add(state.path);});return ConnectionSummary.from(selected(),ready);}
        /**
         * Ignored while a confirmation dialog is open. Any unavailable ticked path leads to that
         * dialog, and a failed status check saves nothing.
         */
        void save(){if(!canAct()||unavailableDialog!=null)return;try{ConnectionSummary summary=latestSelection();if(summary.hasUnavailable()){showUnavailable(summary);return;}}catch(RuntimeException ex){statusFailed();return;}persistSelection();}
        /**
         * The message reads, for example, "X is unavailable." followed by "1 of 2 selected
         * connections active." and the transfer text. The deselect button is hidden when no ticked
         * path is ready. The one-element array lets the listeners refer to the dialog being built.
         * The dismiss listener clears the field only if it still holds this dialog, so a newer
         * dialog is not forgotten. Button listeners are attached on show so "Keep selected" does
         * not close the dialog before confirmUnavailable runs.
         */
        void showUnavailable(ConnectionSummary summary){dismissUnavailable();if(!canAct())return;LinearLayout body=ConnectionUi.column(activity);body.setPadding(dp(20),dp(8),dp(20),dp(12));TextView message=text(summary.unavailableNames()+(summary.unavailablePaths.size()==1?" is unavailable.":" are unavailable.")+"\n\n"+summary.readyCount+" of "+summary.selectedCount+" selected connections active.\n"+(summary.readyCount==0?"Downloads will wait for a selected connection.":summary.transferText()),14,BrowserActivity.WHITE);message.setTag("connections.unavailable-message");ConnectionUi.add(body,message,0);if(summary.unavailablePaths.contains(ConnectionSelection.Path.USB)&&useEthernetCable.getVisibility()==View.VISIBLE){Button switchToCable=ConnectionUi.button(activity,"Use Ethernet-reported cable",false);ConnectionUi.add(body,switchToCable,12);switchToCable.setOnClickListener(v->{dismissUnavailable();useDetectedCable();});}Button deselect=ConnectionUi.button(activity,summary.unavailablePaths.size()==1?"Deselect "+summary.unavailableNames():"Deselect unavailable",false);deselect.setTag("connections.unavailable-deselect");deselect.setVisibility(summary.readyCount>0?View.VISIBLE:View.GONE);ConnectionUi.add(body,deselect,12);AlertDialog[] created=new AlertDialog[1];created[0]=new AlertDialog.Builder(activity).setTitle("Selected connections unavailable").setView(body).setNegativeButton("Review choices",null).setPositiveButton("Keep selected",null).create();unavailableDialog=created[0];created[0].setOnDismissListener(d->{if(unavailableDialog==created[0])unavailableDialog=null;});created[0].setOnShowListener(d->{ConnectionUi.styleDialog(activity,created[0]);created[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->confirmUnavailable(created[0],summary,false));deselect.setOnClickListener(v->confirmUnavailable(created[0],summary,true));});created[0].show();}
        /**
         * Ignores clicks from a stale or hidden dialog. If the ticked paths or the ready set
         * changed since the dialog was shown, the choice is re-evaluated: a new dialog if
         * something is still unavailable, or a save when Keep was chosen and the ticked set is
         * unchanged. Otherwise Deselect unticks the unavailable paths unless none are ready, and
         * Keep saves as is.
         */
        void confirmUnavailable(AlertDialog source,ConnectionSummary shown,boolean deselectOnly){if(!canAct()||unavailableDialog!=source||!source.isShowing())return;ConnectionSummary current;try{current=latestSelection();}catch(RuntimeException ex){dismissUnavailable();statusFailed();return;}if(!current.selectedPaths.equals(shown.selectedPaths)||!current.readyPaths.equals(shown.readyPaths)){dismissUnavailable();refresh();if(current.hasUnavailable())showUnavailable(current);else if(!deselectOnly&&current.selectedPaths.equals(shown.selectedPaths))persistSelection();return;}dismissUnavailable();if(deselectOnly){if(current.readyCount==0){refresh();return;}for(ConnectionSelection.Path path:current.unavailablePaths){boxes.get(path).setChecked(false);}refresh();}else{persistSelection();}}
        /**
         * The field is cleared before dismissing, so the dismiss listener's identity check does
         * not clear a dialog shown afterwards.
         */
        void dismissUnavailable(){AlertDialog candidate=unavailableDialog;unavailableDialog=null;if(candidate!=null)candidate.dismiss();}
        void statusFailed(){error.setText("Connection status could not be checked. Review your choices and try Save again.");error.setVisibility(View.VISIBLE);refresh();}
        /**
         * The saving flag and disabled button block repeat saves; a failure re-enables both. On
         * success the dialog is dismissed, which tears down the controller, before changed runs.
         */
        void persistSelection(){if(!canAct())return;saving=true;dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);EnumSet<ConnectionSelection.Path> chosen=selected();try{backend.save(chosen);}catch(RuntimeException ex){error.setText("Connections could not be saved. Try again while this page is open.");error.setVisibility(View.VISIBLE);saving=false;dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);return;}dialog.dismiss();if(changed!=null)changed.run();Toast.makeText(activity,"Connections saved",Toast.LENGTH_SHORT).show();}
        TextView text(String value,int sp,int color){TextView text=new TextView(activity);text.setText(value);text.setTextSize(sp);text.setTextColor(BrowserUi.resolve(activity,color));text.setLineSpacing(dp(2),1);return text;}
        /**
         * Always appends to body with full width and wrapped height; rows meant for the Advanced
         * section go through ConnectionUi.add instead.
         */
        void add(View view,int topDp){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(topDp);body.addView(view,p);}
        /**
         * Converts dp to pixels with rounding; at density 2.75, dp(20) gives 55.
         */
        int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
        /**
         * Only events for this dialog's own activity count. Start and resume restart polling if
         * the dialog is still showing, pause and stop halt it, and destruction dismisses the
         * dialog so its dismiss listener unregisters the callbacks.
         */
        @Override public void onActivityStarted(Activity a){if(a==activity){foreground=true;if(dialog.isShowing())start();}} @Override public void onActivityResumed(Activity a){if(a==activity){foreground=true;if(dialog.isShowing())start();}} @Override public void onActivityPaused(Activity a){if(a==activity){foreground=false;stop();}} @Override public void onActivityStopped(Activity a){if(a==activity){foreground=false;stop();}} @Override public void onActivityDestroyed(Activity a){if(a==activity)dialog.dismiss();} @Override public void onActivityCreated(Activity a,Bundle s){} @Override public void onActivitySaveInstanceState(Activity a,Bundle b){}
    }
}
