/*
 * Shows the device's temperature sensors by reading the Linux sysfs tree, and refreshes the
 * readings every 1.5 seconds. On the first resume after the view is inflated, a worker thread
 * picks a sensor source (hwmon entries first, else thermal zones), builds one name/value row for
 * each sensor with a usable reading, and tags each value view with its sysfs entry name. The
 * worker then posts to the fragment's Handler, which attaches the rows or shows a no-data notice.
 * After that the worker stays in updateTemperature, posting each fresh reading so the Handler can
 * find the view by its tag and set its text. The chosen folder and file names are kept in fields,
 * so later resumes only restart polling. onPause ends the loop by setting paused and clearing
 * thermalsThread.
 */
package com.evdefen.droidinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Thermals extends Fragment {
   /**
    * Set to true on every resume once the worker thread has been started; nothing in this class
    * resets it.
    */
   public static boolean done = false;
   private LinearLayout linThermals;
   private LinearLayout linThermalsTemp;
   private LinearLayout progressThermals;
   /**
    * Inflated layout, cached so later onCreateView calls return the same views and leave
    * fromCreateView unset, which means the sensor rows are built only once.
    */
   private View view = null;
   private Thread thermalThread = null;
   /**
    * Two sysfs layouts are supported: hwmon-style entries with name and temp1_input files, and
    * thermal zones with type and temp files; each prefix constant selects which subdirectories
    * count as sensors.
    */
   final String qcFolder = "/sys/devices/virtual/hwmon";
   final String qcFilePattern = "hwmon";
   final String qcTempFile = "temp1_input";
   final String qcSensorFile = "name";
   final String mtFolder = "/sys/devices/virtual/thermal";
   final String mtFilePattern = "thermal_zone";
   final String mtTempFile = "temp";
   final String mtSensorFile = "type";
   /**
    * Volatile because the UI thread writes it and the polling thread reads it.
    */
   private volatile boolean paused = false;
   /**
    * True from the first inflation until the next onResume uses it, which tells onResume to
    * rebuild the rows.
    */
   public boolean fromCreateView = false;
   /**
    * The worker allowed to poll; a polling loop stops once this no longer refers to its own
    * thread, so onPause nulling it or onResume replacing it both end the old loop.
    */
   private volatile Thread thermalsThread = null;
   /**
    * Sensor source chosen by the first build: base folder, entry prefix, and sensor-name and
    * temperature file names. An empty folder means no source was found, which later resumes turn
    * into the no-data notice.
    */
   String folder = "";
   String pattern = "";
   String thermal_name = "";
   String thermal_temp = "";
   // 1: show collected sensor rows, 2: update one temperature value, 3: no thermal data available
   private Handler thermalsHandler = new Handler() {
      // Runs on the Looper of the thread that created the fragment, so the worker's view changes
      // go through here; every case swallows exceptions, so a missing view or a detached fragment
      // just drops the message.
      public void handleMessage(Message message) {
         super.handleMessage(message);
         switch(message.what) {
         case 1:
            try {
               // Attaches the rows the worker built off-screen and hides the spinner. Messages
               // from one thread to this Handler arrive in order, so this runs before any case 2
               // lookup.
               linThermals.addView(linThermalsTemp);
               progressThermals.setVisibility(View.GONE);
            } catch (Exception e) {
            }
            break;
         case 2:
            try {
               Bundle data = message.getData();
               // The tag is the sysfs entry name, such as thermal_zone3, set on the value view
               // when its row was built; an entry with no row gives null here, setText throws, and
               // the catch drops the message.
               TextView valueView = (TextView)linThermals.findViewWithTag(data.getString("tag"));
               valueView.setText(data.getString("value"));
            } catch (Exception e) {
            }
            break;
         case 3:
            try {
               progressThermals.setVisibility(View.GONE);
               // Reached when neither sysfs folder had entries.
               getActivity().findViewById(R.id.noThermalsData).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
         }

      }
   };

   public static int dptoPixel(Context context, float dp) {
      // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.625 is
      // 26.25, plus 0.5 is 26.75, giving 26.
      return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5F);
   }

   private List<File> getListFiles(File dir) {
      ArrayList<File> list = new ArrayList<>();
      File[] files = dir.listFiles();
      Pattern hwmonPattern = Pattern.compile(qcFilePattern);
      boolean matches = hwmonPattern.matcher(files[1].getName()).matches();
      int index = 0;

      for(File file : files) {
         if(file.isDirectory()) {
            if(matches) {
               list.add(file);
            }

            ++index;
            matches = hwmonPattern.matcher(files[index].getName()).matches();
         }
      }

      return list;
   }

   public static Thermals newInstance(String arg) {
      return new Thermals();
   }

   public static int pixelsToSp(Context context, float pixels) {
      // Truncates: 40 px at a scaled density of 3.0 gives 13.33, cast to 13.
      return (int)(pixels / context.getResources().getDisplayMetrics().scaledDensity);
   }

   public String getConvertedTemperature(float celsius) {
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setMinimumFractionDigits(1);
      format.setMaximumFractionDigits(1);
      // tempUnit 0 selects Fahrenheit: (c × 9 + 160) / 5 equals c × 9/5 + 32, so 45.0 gives (405 +
      // 160) / 5 = 113.0. Both paths format with exactly one decimal in the default locale.
      return DroidInfo.tempUnit == 0 ? format.format((celsius * 9.0F + 160.0F) / 5.0F) + " °F":format.format(celsius) + " °C";
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if(view == null) {
         view = inflater.inflate(R.layout.thermals, container, false);
         fromCreateView = true;
      }

      return view;
   }

   public void onPause() {
      super.onPause();
      paused = true;
      // Clearing the reference ends the polling loop at its next check, even if a later onResume
      // resets paused first.
      thermalsThread = null;
   }

   public void onResume() {
      super.onResume();
      paused = false;
      // Views are looked up through the activity; the spinner is fetched on every resume because
      // cases 1 and 3 hide it.
      progressThermals = (LinearLayout)getActivity().findViewById(R.id.progressThermals);
      if(fromCreateView) {
         linThermals = (LinearLayout)getActivity().findViewById(R.id.linThermals);
         // Clears rows from an earlier build before the new worker adds its container.
         linThermals.removeAllViewsInLayout();
         thermalsThread = new Thread(new Runnable() {
            String[] mList;
            LinearLayout.LayoutParams params;
            String currSensorName = "";

            public void run() {
               linThermalsTemp = null;
               params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
               // Rows go into a fresh vertical container that is attached only by the case 1
               // message after the scan.
               linThermalsTemp = new LinearLayout(getActivity());
               linThermalsTemp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
               linThermalsTemp.setOrientation(LinearLayout.VERTICAL);

               try {
                  File hwmonDir = new File(qcFolder);
                  // The hwmon folder is preferred; the thermal-zone folder is used only when hwmon
                  // is missing or empty, and with neither, mList stays empty and folder is left
                  // unchanged.
                  if(hwmonDir.exists() && hwmonDir.list() != null && hwmonDir.list().length > 0) {
                     mList = hwmonDir.list();
                     folder = qcFolder;
                     pattern = qcFilePattern;
                     thermal_name = qcSensorFile;
                     thermal_temp = qcTempFile;
                  } else {
                     File thermalDir = new File(mtFolder);
                     if(thermalDir.exists() && thermalDir.list() != null && thermalDir.list().length > 0) {
                        mList = thermalDir.list();
                        folder = mtFolder;
                        pattern = mtFilePattern;
                        thermal_name = mtSensorFile;
                        thermal_temp = mtTempFile;
                     } else {
                        mList = new String[0];
                     }
                  }
               } catch (Exception e) {
                  mList = new String[0];
               }

               // One try covers the whole scan, so an exception on any entry, such as a reading
               // Float.parseFloat cannot parse, stops the scan but keeps the rows built so far.
               try {
                  for(int i = 0; i < mList.length; ++i) {
                     // Position 0 means the entry name starts with the prefix, so hwmon0 or
                     // thermal_zone12 match and other entries are skipped.
                     if(mList[i].indexOf(pattern) == 0) {
                        String sensorName = readFile(folder + "/" + mList[i] + "/" + thermal_name);
                        String temperature = readFile(folder + "/" + mList[i] + "/" + thermal_temp);
                        // Skips sensors whose first line starts with a minus sign, is empty
                        // because readFile failed, or is exactly 0; a reading such as 0.0 still
                        // passes.
                        if(temperature.indexOf("-") != 0 && temperature.compareTo("") != 0 && temperature.compareTo("0") != 0) {
                           LinearLayout row = new LinearLayout(getActivity());
                           row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                           row.setOrientation(LinearLayout.HORIZONTAL);
                           row.setPadding(0, dptoPixel(getActivity(), 4.0F), 0, dptoPixel(getActivity(), 4.0F));
                           row.setWeightSum(1.0F);
                           TextView nameView = new TextView(getActivity());
                           // Names align right, toward the values, and values align left.
                           nameView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                           nameView.setText(sensorName);
                           nameView.setTextSize(16.0F);
                           nameView.setTextColor(getResources().getColor(R.color.info_text));
                           // Width 0 with weights 0.47 and 0.53 against the row's weight sum of 1
                           // splits the row 47% to 53% between name and value.
                           TableLayout.LayoutParams nameParams = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.47F);
                           nameParams.setMargins(dptoPixel(getActivity(), 10.0F), 0, 0, 0);
                           nameView.setLayoutParams(nameParams);
                           row.addView(nameView);
                           TextView valueView = new TextView(getActivity());
                           valueView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                           valueView.setText(strToTemperature(temperature));
                           valueView.setTextSize(16.0F);
                           valueView.setTextColor(getResources().getColor(R.color.value_text));
                           TableLayout.LayoutParams valueParams = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.53F);
                           valueParams.setMargins(dptoPixel(getActivity(), 10.0F), 0, dptoPixel(getActivity(), 4.0F), 0);
                           valueView.setLayoutParams(valueParams);
                           // The entry name tags the value view so the messages from
                           // updateTemperature can find it.
                           valueView.setTag(mList[i]);
                           row.addView(valueView);
                           linThermalsTemp.addView(row);
                           // Compares against the unfiltered listing, so a shown row gets a
                           // separator unless its entry is the last one listed.
                           if(i != mList.length - 1) {
                              View separator = new View(getActivity());
                              separator.setBackgroundColor(getResources().getColor(R.color.sep_color));
                              separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dptoPixel(getActivity(), 1.0F)));
                              linThermalsTemp.addView(separator);
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // folder is set only when a source was found; case 1 is posted before polling
               // starts so the container is attached before any update looks up a tag.
               if(folder.compareTo("") != 0) {
                  thermalsHandler.sendEmptyMessage(1);
                  updateTemperature();
               } else {
                  thermalsHandler.sendEmptyMessage(3);
               }

            }
         });
         // Cleared here so the next resume only restarts polling on the rows already built.
         fromCreateView = false;
      } else {
         thermalsThread = new Thread(new Runnable() {
            public void run() {
               // Reuses the source chosen by the first build; if none was found, the notice is
               // shown again.
               if(folder.compareTo("") != 0) {
                  updateTemperature();
               } else {
                  thermalsHandler.sendEmptyMessage(3);
               }

            }
         });
      }

      try {
         thermalsThread.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

      done = true;
   }

   public String readFile(String path) {
      // Returns the first line of the file without its terminator, or an empty string if the file
      // is empty or cannot be read.
      String content = "";
      RandomAccessFile file = null;

      try {
         file = new RandomAccessFile(path, "r");
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // If opening failed, file is null and this call throws; the empty catch keeps content
         // empty.
         String line = file.readLine();
         if(line != null) {
            content = line;
         }
      } catch (Exception e) {
      }

      try {
         file.close();
      } catch (Exception e) {
         // Logs only when a file was actually opened, so a failed open is reported once.
         if(file != null) {
            e.printStackTrace();
         }
      }

      return content;
   }

   public String strToTemperature(String value) {
      // Throws NumberFormatException on text that is not a number, which both callers catch.
      float temperature = Float.parseFloat(value);
      // Raw values above 100 are scaled down to degrees, which leaves two integer digits below 100 °C
      if(temperature > 100.0F) {
         // The divisor depends on the digit count of the raw string: "45000" has 5 characters, so
         // it is divided by 10^3 to give 45.0, and "450" is divided by 10^1 to give 45.0. Millidegrees
         // are the finest unit, so "105000" is divided by 10^3 as well, giving 105.0.
         temperature /= (float)Math.pow(10.0D, Math.min(value.length() - 2, 3));
      }

      return getConvertedTemperature(temperature);
   }

   public void updateTemperature() {
      File dir = new File(folder);
      // The listing is taken once, so sensors that appear later are not polled.
      String[] entries = dir.list();

      int i;
      // The flag and the fragment's current thread are only checked after a full pass and its 1.5 s
      // sleep, so after onPause up to one more pass can still post updates.
      while(!paused && Thread.currentThread() == thermalsThread) {
         i = 0;

         while(true) {
            if(i >= entries.length) {
               try {
                  Thread.sleep(1500L);
               } catch (Exception e) {
               }
               break;
            }

            try {
               if(entries[i].indexOf(pattern) == 0) {
                  // Only the temperature file is reread; names stay as first built.
                  String temperature = readFile(folder + "/" + entries[i] + "/" + thermal_temp);
                  // Same filter as the build; a reading that passes now but had no row finds no
                  // tagged view and is dropped by the Handler.
                  if(temperature.indexOf("-") != 0 && temperature.compareTo("") != 0 && temperature.compareTo("0") != 0) {
                     Message message = new Message();
                     Bundle bundle = new Bundle();
                     bundle.putString("tag", entries[i]);
                     bundle.putString("value", strToTemperature(temperature));
                     message.setData(bundle);
                     message.what = 2;
                     thermalsHandler.sendMessage(message);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            ++i;
         }
      }

      // onResume clears the flag too, so a new polling loop starts even before this one ends.
      paused = false;
   }
}
