/*
 * Shows a help screen about folder names as a dialog-style activity, closed by its OK button.
 * onCreate applies the user's theme, dialog-size layout, screen orientation, title and window
 * flags from LectureNotesPrefs before wiring the button. When enabled, the action bar home button
 * opens a popup menu that reopens NotebooksBoardActivity at the current folder, one or two levels
 * up, or at the top level. It does this by first writing the target path to the
 * "NotebooksBoard:folder" shared preference. popupMenuShown tracks the open popup so a new one
 * replaces it and a configuration change re-shows it.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class FolderNameHelpActivity extends Activity
{
   /**
    * Used as the name of the shared preferences file read and written for the stored folder and
    * screen offsets.
    */
   private static final String appName="LectureNotes";
   /**
    * Prefix removed from the window title when the hide-app-name preference is set.
    */
   private static final String appNameToHide="LectureNotes \u2014 ";
   private static final String TAG="LectureNotes";
   private static final boolean log=false;
   
   /**
    * Title as returned by getTitle before the prefix is stripped.
    */
   private String initialTitle=null;
   
   /**
    * Popup currently open from the home button, or null. It is only assigned on SDK 14 and above,
    * and the popup's dismiss listener clears it.
    */
   private PopupMenu popupMenuShown=null;
   /**
    * Only the OK button is handled, and it simply finishes the activity.
    */
   private final View.OnClickListener onClickListener=new View.OnClickListener() { public void onClick(final View v) {
      switch (v.getId())
      {
         case R.id.foldernamehelp_OK: { finish(); break; }
      }
   } };
   
   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      // The theme must be set before setContentView so that the inflated layout picks it up.
      super.onCreate(savedInstanceState);
      if (LectureNotesPrefs.getUseDarkTheme(FolderNameHelpActivity.this))
         setTheme(R.style.Theme_Holo_Dark_Black);
      try
      {
         // Dialog size 1 and 2 select the smaller layouts, and any other value falls back to the
         // full layout.
         switch (LectureNotesPrefs.getDialogSize(FolderNameHelpActivity.this))
         {
            case 1: { setContentView(R.layout.foldernamehelp_small1layout); break; }
            case 2: { setContentView(R.layout.foldernamehelp_small2layout); break; }
            default: { setContentView(R.layout.foldernamehelp_layout); break; }
         }
      }
      catch (final android.view.InflateException inflateError)
      {
         // The toast is wrapped separately so a failure to show it cannot stop finish. The return
         // keeps the rest of onCreate away from views that were never inflated.
         try { Toast.makeText(FolderNameHelpActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (final Exception toastError) { } catch (final Error toastError) { }
         finish();
         return;
      }
      catch (final Exception inflateError)
      {
         try { Toast.makeText(FolderNameHelpActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (final Exception toastError) { } catch (final Error toastError) { }
         finish();
         return;
      }
      catch (final Error inflateError)
      {
         try { Toast.makeText(FolderNameHelpActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (final Exception toastError) { } catch (final Error toastError) { }
         finish();
         return;
      }
      // Maps the stored orientation choice onto the platform constant, and any other value leaves
      // orientation unspecified.
      switch (LectureNotesPrefs.getAppDisplayOrientation(FolderNameHelpActivity.this))
      {
         case Portrait: { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break; }
         case Landscape: { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break; }
         case ReversePortrait: { setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break; }
         case ReverseLandscape: { setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break; }
         default: { setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break; }
      }
      // For example, a title "LectureNotes — Help" becomes "Help" when hiding is on. A title
      // without the exact prefix is left unchanged.
      initialTitle=getTitle().toString();
      String newTitle=initialTitle;
      if (LectureNotesPrefs.getHideAppName(FolderNameHelpActivity.this))
         newTitle=newTitle.replace(appNameToHide, "");
      setTitle(newTitle);
      if (LectureNotesPrefs.getKeepScreenOn(FolderNameHelpActivity.this))
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Both flags are added together so the window shows over the lock screen and dismisses the
      // keyguard.
      if (LectureNotesPrefs.getKeepScreenUnlocked(FolderNameHelpActivity.this))
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      // The action bar home button is only enabled while the app icon is not disabled. The SDK
      // check guards setHomeButtonEnabled, which needs API 14.
      if (android.os.Build.VERSION.SDK_INT>=14)
         getActionBar().setHomeButtonEnabled(LectureNotesPrefs.getDisableAppIcon(FolderNameHelpActivity.this)?false:true);
      final Button okButton=(Button)findViewById(R.id.foldernamehelp_OK);
      okButton.setOnClickListener(onClickListener);
   }
   
   @Override
   protected void onPause() { super.onPause(); }
   
   @Override
   protected void onResume() { super.onResume(); }
   
   /**
    * Home always returns true, even when the icon is disabled or building the menu fails, so the
    * system does nothing further. Other items return false for default handling.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      switch (item.getItemId())
      {
         case android.R.id.home:
         {
            try
            {
               if (!LectureNotesPrefs.getDisableAppIcon(FolderNameHelpActivity.this))
               {
                  if (LectureNotesPrefs.getUseAppPopupMenu(FolderNameHelpActivity.this))
                  {
                     // If the platform home view cannot be found, a detached view is laid out as
                     // the popup anchor using stored screen offsets, where -1 means none stored.
                     // With no offsets, the anchor is 1 pixel wide and as tall as the action bar.
                     // With X=100 and Y=50, it spans 0..101 by 0..50.
                     View homeView=findViewById(android.R.id.home);
                     if (homeView==null)
                     {
                        final int actionBarHeight=getActionBar().getHeight();
                        final int screenOffsetX=getSharedPreferences(appName, MODE_PRIVATE).getInt("NotebookContent:screenOffsetX", -1);
                        final int screenOffsetY=getSharedPreferences(appName, MODE_PRIVATE).getInt("NotebookContent:screenOffsetY", -1);
                        homeView=new View(FolderNameHelpActivity.this);
                        homeView.layout(0, 0, (screenOffsetX==-1)?1:screenOffsetX+1, (screenOffsetY!=-1)?screenOffsetY:actionBarHeight);
                     }
                     final PopupMenu popupMenu=new PopupMenu(FolderNameHelpActivity.this, homeView);
                     popupMenu.getMenuInflater().inflate(R.menu.general_apppopupmenu, popupMenu.getMenu());
                     popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                     {
                        public boolean onMenuItemClick(final MenuItem item)
                        {
                           // Every item, even an unknown id, is reported as handled. All
                           // navigation items start NotebooksBoardActivity with CLEAR_TOP, so
                           // activities above an existing board instance in the task are closed.
                           switch (item.getItemId())
                           {
                              case R.id.general_apppopup_back: { finish(); break; }
                              case R.id.general_apppopup_folder:
                              {
                                 final Intent mainIntent=new Intent(FolderNameHelpActivity.this, NotebooksBoardActivity.class);
                                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 try { startActivity(mainIntent); } catch (final Exception startError) { Toast.makeText(FolderNameHelpActivity.this, FolderNameHelpActivity.this.getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show(); } catch (final Error startError) { Toast.makeText(FolderNameHelpActivity.this, FolderNameHelpActivity.this.getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show(); }
                                 break;
                              }
                              case R.id.general_apppopup_folder1:
                              case R.id.general_apppopup_folder2:
                              {
                                 // Strips the last one or two path components, using the same cut
                                 // as the labels below. For "A/B/C", folder1 stores "A/B" and
                                 // folder2 stores "A". A single name such as "A" yields "", the
                                 // top level. commit writes synchronously, so the board sees the
                                 // new folder when it starts.
                                 final String notebooksBoardFolderName=getSharedPreferences(appName, MODE_PRIVATE).getString("NotebooksBoard:folder", "");
                                 final int lastSlashIndex=notebooksBoardFolderName.lastIndexOf(File.separator);
                                 final String upperFolderName=(lastSlashIndex==-1)?"":notebooksBoardFolderName.substring(0, lastSlashIndex);
                                 if (item.getItemId()==R.id.general_apppopup_folder1)
                                    getSharedPreferences(appName, MODE_PRIVATE).edit().putString("NotebooksBoard:folder", upperFolderName).commit();
                                 else // R.id.general_apppopup_folder2
                                 {
                                    final int lastSlashIndexUpper=upperFolderName.lastIndexOf(File.separator);
                                    final String upper2FolderName=(lastSlashIndexUpper==-1)?"":upperFolderName.substring(0, lastSlashIndexUpper);
                                    getSharedPreferences(appName, MODE_PRIVATE).edit().putString("NotebooksBoard:folder", upper2FolderName).commit();
                                 }
                                 final Intent mainIntent=new Intent(FolderNameHelpActivity.this, NotebooksBoardActivity.class);
                                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 try { startActivity(mainIntent); } catch (final Exception startError) { Toast.makeText(FolderNameHelpActivity.this, FolderNameHelpActivity.this.getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show(); } catch (final Error startError) { Toast.makeText(FolderNameHelpActivity.this, FolderNameHelpActivity.this.getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show(); }
                                 break;
                              }
                              case R.id.general_apppopup_notebooksboard:
                              {
                                 // An empty folder string is what the board reads as the top
                                 // level.
                                 getSharedPreferences(appName, MODE_PRIVATE).edit().putString("NotebooksBoard:folder", "").commit();
                                 final Intent mainIntent=new Intent(FolderNameHelpActivity.this, NotebooksBoardActivity.class);
                                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 try { startActivity(mainIntent); } catch (final Exception startError) { Toast.makeText(FolderNameHelpActivity.this, FolderNameHelpActivity.this.getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show(); } catch (final Error startError) { Toast.makeText(FolderNameHelpActivity.this, FolderNameHelpActivity.this.getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show(); }
                                 break;
                              }
                           }
                           return true;
                        }
                     });
                     // Labels show the last component of the stored folder, its parent and its
                     // grandparent. Items that have no matching level are hidden and disabled. For
                     // "A/B/C" the labels show C, B and A; for "A/B" they show B and A with
                     // folder2 hidden; for "A" only the folder item stays; for "" all three are
                     // hidden.
                     String name;
                     String notebooksBoardFolderName=getSharedPreferences(appName, MODE_PRIVATE).getString("NotebooksBoard:folder", "");
                     if (!notebooksBoardFolderName.equals(""))
                     {
                        final int lastSlashIndex=notebooksBoardFolderName.lastIndexOf(File.separator);
                        name=(lastSlashIndex==-1)?notebooksBoardFolderName:notebooksBoardFolderName.substring(lastSlashIndex+1);
                        // Names of up to 34 characters are kept whole. A 35-character name is cut
                        // to 32 characters plus the ellipsis, 33 in total.
                        if (name.length()>34) name=name.substring(0, 32)+"\u2026"; // Ellipsis.
                        popupMenu.getMenu().findItem(R.id.general_apppopup_folder).setTitle(String.format(Locale.ENGLISH, getString(R.string.general_apppopup_folder_label), name));
                        if (lastSlashIndex!=-1)
                        {
                           notebooksBoardFolderName=notebooksBoardFolderName.substring(0, lastSlashIndex);
                           final int lastSlashIndexUpper=notebooksBoardFolderName.lastIndexOf(File.separator);
                           name=(lastSlashIndexUpper==-1)?notebooksBoardFolderName:notebooksBoardFolderName.substring(lastSlashIndexUpper+1);
                           if (name.length()>34) name=name.substring(0, 32)+"\u2026"; // Ellipsis.
                           popupMenu.getMenu().findItem(R.id.general_apppopup_folder1).setTitle(String.format(Locale.ENGLISH, getString(R.string.general_apppopup_folder_label), name));
                           if (lastSlashIndexUpper!=-1)
                           {
                              notebooksBoardFolderName=notebooksBoardFolderName.substring(0, lastSlashIndexUpper);
                              final int lastSlashIndexUpper2=notebooksBoardFolderName.lastIndexOf(File.separator);
                              name=(lastSlashIndexUpper2==-1)?notebooksBoardFolderName:notebooksBoardFolderName.substring(lastSlashIndexUpper2+1);
                              if (name.length()>34) name=name.substring(0, 32)+"\u2026"; // Ellipsis.
                              popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setTitle(String.format(Locale.ENGLISH, getString(R.string.general_apppopup_folder_label), name));
                           }
                           else
                              popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
                        }
                        else
                        {
                           popupMenu.getMenu().findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
                           popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
                        }
                     }
                     else
                     {
                        popupMenu.getMenu().findItem(R.id.general_apppopup_folder).setVisible(false).setEnabled(false);
                        popupMenu.getMenu().findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
                        popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
                     }
                     // On SDK 14 and above, any popup still open is dismissed before the new one
                     // is tracked. Below 14, popupMenuShown stays null, so onConfigurationChanged
                     // never re-shows a menu there.
                     if (android.os.Build.VERSION.SDK_INT>=14)
                     {
                        if (popupMenuShown!=null)
                        {
                           try { popupMenuShown.dismiss(); } catch (final Exception dismissError) { } catch (final Error dismissError) { }
                           popupMenuShown=null;
                        }
                        // Clearing the field on dismiss keeps onConfigurationChanged from
                        // re-showing a menu the user already closed.
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() { public void onDismiss(final PopupMenu popupMenu) { popupMenuShown=null; } });
                        popupMenuShown=popupMenu;
                     }
                     popupMenu.show();
                  }
                  else
                     Toast.makeText(FolderNameHelpActivity.this, getString(R.string.general_no_function_assigned_toast), Toast.LENGTH_SHORT).show();
               }
            } catch (final Exception homeError) { } catch (final Error homeError) { }
            return true;
         }
         default: { return false; }
      }
   }
   
   /**
    * Re-shows an open popup after a configuration change so it is placed again for the new layout.
    */
   @Override
   public void onConfigurationChanged(final Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      if (popupMenuShown!=null)
      {
         try
         {
            // The reference is saved because dismiss runs the dismiss listener, which sets
            // popupMenuShown to null. It is restored before show. If re-showing fails, the field
            // is cleared so no broken menu stays tracked.
            final PopupMenu oldMenu=popupMenuShown;
            popupMenuShown.dismiss();
            popupMenuShown=oldMenu;
            popupMenuShown.show();
         } catch (final Exception menuError) { popupMenuShown=null; } catch (final Error menuError) { popupMenuShown=null; }
      }
   }
   
}
