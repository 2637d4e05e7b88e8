/*
 * Shows CPU, kernel and GPU details for the device and keeps two live readouts current: overall
 * CPU load with the running process count, and each core's clock. onResume binds views from the
 * activity and fills the static text from the shared DroidInfo.systemData map. setRunningInfo then
 * starts two background threads that read /proc/stat and sysfs frequency files and post numbered
 * messages to cpuLoadMessageHandler, which writes the results into views. The threads share
 * procCount, currLoad, cpuUtilPerc and cpuProcesses with the handler, and stop when the static
 * notPaused flag is cleared or onPause nulls their thread fields. A banner ad is added once the
 * billing check reports a non-premium user.
 */
package com.evdefen.droidinfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"JavaDoc", "WeakerAccess"})
public final class SystemInfo extends Fragment {

    /**
     * Creates a new SystemInfo fragment for showing System data.
     *
     */
    public static SystemInfo newInstance(String text) {

        return new SystemInfo();
    }
    // Cached so onCreateView inflates once per instance and later calls return the same tree.
    private View view = null;
    private TextView tvArchitecture, tvBoard, tvChipset, tvInstructionSets, tvCPUFeatures,
            tvCores, tvClockSpeed, tvCPUGovernor, tvKernelVersion, tvKernelArchitecture, tvCurrentLoad,
            tvTotalProcesses, tvRenderer, tvGPUVendor, tvOpenGL;
    // Index i holds the views for core i + 1; both arrays are sized to procCount in
    // setRunningInfo.
    private TextView[] tvIndividualCores;

    private LinearLayout linCurrentRunning, linIndividualCores[];

    private static final int GL_REQUEST_CODE = 1001;

    public static float prevUtilization;
    // Static, so shared by every instance: notPaused is polled by both threads, fromPause forces
    // the next resume to restart them, and done records that they were started at least once.
    public static boolean fromPause, notPaused, done;

    // Bounds currLoad, the per-core arrays and the handler loop; set in onResume and zeroed when
    // the core rows cannot be found.
    private int procCount;
    private volatile Thread coreThread = null, cpuUtilizationThread = null;
    // Written by coreThread and read by handler case 0, in MHz; 0 means the core's frequency could
    // not be read.
    private int[] currLoad;

    // Written by the utilization thread just before it sends message 2.
    private float cpuUtilPerc = 0;
    private String cpuProcesses = DroidInfo.NOT_AVAILABLE;

    // The no-argument Handler binds to the looper of the thread constructing the fragment, so
    // views are changed there. Message 0 refreshes every core clock, 1 hides the core row at index
    // arg1, and 2 shows load and process count.
    private Handler cpuLoadMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    for (int i = 0; i < procCount; i++) {
                        // For example 1804 becomes "1804 MHz" while 0 shows the idle text.
                        String text = currLoad[i] > 0 ? currLoad[i] + " MHz" : DroidInfo.IDLE;
                        tvIndividualCores[i].setText(Html.fromHtml(text));
                    }

                    break;
                case 1:
                    linIndividualCores[msg.arg1].setVisibility(View.GONE);
                    break;
                case 2:
                    // Two decimals in the default locale, so 37.456 shows as "37.46%".
                    tvCurrentLoad.setText(String.format("%.2f", cpuUtilPerc) + "%");
                    // Trim drops whitespace the lazy regex group keeps before the line end.
                    tvTotalProcesses.setText(cpuProcesses.trim());
                    break;
            }
        }
    };

    // Reads only cpu0's current frequency in kHz and divides to MHz, so "1804800" gives 1804. A
    // missing file, empty read or non-numeric text gives -1.
    public static int getCurrCPUFrequency() {
        RandomAccessFile reader;
        String load;
        int frequency;
        try {
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
            load = reader.readLine();

            frequency = Integer.parseInt(load) / 1000;
            reader.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            frequency = -1;
        }

        return frequency;
    }

    private void setContent() {

        tvArchitecture.setText(DroidInfo.systemData.get("cpuArchitecture"));
        tvBoard.setText(DroidInfo.systemData.get("cpuBoard"));
        tvChipset.setText(DroidInfo.systemData.get("cpuChipset"));

        String instructionSets = DroidInfo.systemData.get("instructionSets");
        // A value of length zero or one counts as absent.
        if (instructionSets == null || instructionSets.length() <= 1) {
            tvInstructionSets.setText(DroidInfo.NOT_AVAILABLE);
        } else {
            tvInstructionSets.setText(instructionSets);
        }

        tvCPUFeatures.setText(DroidInfo.systemData.get("cpuFeatures"));
        tvCores.setText(DroidInfo.systemData.get("cpuCores"));
        tvCPUGovernor.setText(DroidInfo.systemData.get("cpuGovernor"));
        tvClockSpeed.setText(DroidInfo.systemData.get("clockSpeed"));
        tvKernelVersion.setText(DroidInfo.systemData.get("osVersion"));
        tvKernelArchitecture.setText(DroidInfo.systemData.get("osArchitecture"));

        tvRenderer.setText(DroidInfo.systemData.get("gpuRenderer"));
        tvGPUVendor.setText(DroidInfo.systemData.get("gpuVendor"));
        tvOpenGL.setText(DroidInfo.systemData.get("gpuOpenGL"));
    }

    @SuppressLint("NewApi")
    private void setRunningInfo() {

        // Allocated before either thread starts, using the count onResume has just set.
        currLoad = new int[procCount];
        cpuUtilizationThread = new Thread(new Runnable() {

            RandomAccessFile reader = null;
            // The previous sample survives between loop passes; starting at zero makes the first
            // reading an average over the whole counter history.
            long cpu2Time = 0, idle2Time = 0, cpuTime = 0, idleTime = 0;

            @Override
            public void run() {

                try {

                    // Both threads poll the static notPaused flag and this fragment's thread fields,
                    // so clearing the flag or the field stops them after their current iteration.
                    while (notPaused && Thread.currentThread() == cpuUtilizationThread) {

                        // Reopened each pass so every read returns fresh counters.
                        reader = new RandomAccessFile("/proc/stat", "r");

                        /**
                         * First line holds the aggregate CPU times
                         */
                        String load = reader.readLine();
                        // The first line is kept without a newline; later lines end in "\n" so the
                        // pattern can stop at a line end.
                        String allLines = load;
                        String line;

                        do {

                            line = reader.readLine();

                            if (line != null) {
                                allLines += line + "\n";
                            } else {
                                break;
                            }

                        } while (true);

                        // DOTALL lets the outer groups span lines; group 2 is the text after
                        // procs_running and its spaces up to the newline, so "procs_running 3\n"
                        // yields "3".
                        Pattern pattern = Pattern.compile("(.*?)procs_running\\s+(.*?)\n(.*)", Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(allLines);

                        if (matcher.matches()) {
                            cpuProcesses = matcher.group(2);
                        } else {
                            cpuProcesses = DroidInfo.NOT_AVAILABLE;
                        }

                        // The aggregate line starts with "cpu" and two spaces, so index 1 is empty
                        // and indexes 2 to 8 are user, nice, system, idle, iowait, irq and
                        // softirq.
                        String[] toks = load.split(" ");

                        idleTime = Long.parseLong(toks[5]);
                        // Busy time counts every listed field except idle, iowait included.
                        cpuTime = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                                + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

                        reader.close();

                        float utilization;

                        try {

                            // Worked example: previous busy 500 and idle 500, current busy 600 and
                            // idle 900, gives 100 / (1500 - 1000) * 100 = 20%. The stored sample
                            // is replaced only after the ratio is taken.
                            utilization = ((float) ((cpuTime - cpu2Time)) / (float) ((cpuTime + idleTime) - (cpu2Time + idle2Time))) * 100f;

                            cpu2Time = cpuTime;
                            idle2Time = idleTime;
                        } catch (Exception iex) {
                            utilization = 0f;
                        }

                        try {
                            // This sleep sets the refresh interval of the load readout.
                            Thread.sleep(1500);
                        } catch (Exception ex) {
                        }

                        // Exactly 0, exactly 100 and NaN fail this test, so the display keeps its
                        // last value.
                        if (utilization > 0f && utilization < 100f) {
                            cpuUtilPerc = utilization;
                            cpuLoadMessageHandler.sendEmptyMessage(2);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();

                    try {
                        // Any exception ends the thread; if it came before the first open, reader
                        // is null and this close throws into the inner catch.
                        reader.close();
                    } catch (Exception iex) {
                        iex.printStackTrace();
                    }
                }

            }
        });

        try {
            // Started before the core rows are bound, so load updates still run if that lookup
            // fails.
            cpuUtilizationThread.start();
        } catch (Exception ex) {
            tvCurrentLoad.setText(DroidInfo.NOT_AVAILABLE);
        }

        try {

            tvIndividualCores = new TextView[procCount];
            linIndividualCores = new LinearLayout[procCount];

            for (int i = 0; i < procCount; i++) {

                // Core 1 looks up ids "core1" and "tvCore1Clock", so the layout needs such ids for
                // every core up to procCount.
                int coreNumber = i + 1;
                String displayName = "<b>Core" + coreNumber + "</b>";
                String tvName = "tvCore" + coreNumber + "Clock";
                String linName = "core" + coreNumber;
                // An unknown name makes getIdentifier return 0; if no view is then found, the next
                // call throws into the catch below.
                int linId = getResources().getIdentifier(linName, "id", getActivity().getPackageName());

                linIndividualCores[i] = (LinearLayout) getActivity().findViewById(linId);
                linIndividualCores[i].setVisibility(View.VISIBLE);

                int tvId = getResources().getIdentifier(tvName, "id", getActivity().getPackageName());

                tvIndividualCores[i] = (TextView) getActivity().findViewById(tvId);
                tvIndividualCores[i].setText(displayName);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            // Built in code to stand in for the removed rows.
            TextView txtView = new TextView(getActivity());

            txtView.setGravity(Gravity.CENTER);
            txtView.setText(DroidInfo.NOT_AVAILABLE);
            txtView.setTextSize(16);
            txtView.setPadding(4, 8, 4, 8);

            // This clears every per-core row so only the not-available text remains, and no core
            // row is updated.
            procCount = 0;
            linCurrentRunning.removeAllViewsInLayout();
            linCurrentRunning.addView(txtView);

        }

        // Samples every core's clock about once a second.
        coreThread = new Thread() {

            RandomAccessFile newreader = null;

            @Override
            public void run() {

                try {

                    while (notPaused && this == coreThread) {

                        // procCount is read on each pass, so setting it to 0 in the catch above
                        // stops all per-core reads.
                        for (int i = 0; i < procCount; i++) {

                            try {

                                String load;
                                String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";

                                newreader = new RandomAccessFile(path, "r");
                                load = newreader.readLine();

                                // For example "1401600" becomes 1401.
                                currLoad[i] = Integer.parseInt(load) / 1000; //Forces value from kHz to MHz
                                newreader.close();
                            } catch (Exception iex) {
                                // An offline core or unreadable file gives 0, which the handler
                                // shows as idle.
                                currLoad[i] = 0;
                            }
                        }

                        // Sent even when procCount is 0, in which case the handler changes
                        // nothing.
                        cpuLoadMessageHandler.sendEmptyMessage(0);

                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();

                    try {
                        newreader.close();
                    } catch (Exception iex) {
                        iex.printStackTrace();
                    }
                }
            }
        };

        try {
            coreThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Check periodically for premium status
     */
    public void checkForPremium() {

        // This re-posts itself every 100 ms until the billing check has finished or the fragment is
        // destroyed. The ad is loaded only for non-premium users.
        final Handler handler = new Handler();

        // Each retry waits 100 ms.
        handler.postDelayed(new Runnable() {

            @Override

            public void run() {

                // A detached fragment ends the retry chain.
                if (getActivity() == null) {
                    return;
                }
                if (DroidInfo.isIABChecked && !DroidInfo.mIsPremium) {
                    loadAd();
                } else if (!DroidInfo.isIABChecked) {
                    checkForPremium();
                }
            }
        }, 100);

    }

    /**
     * Load the ad
     */
    public void loadAd() {

        // Set before the layout check, so onCreateView will not try again even if the container is
        // missing.
        DroidInfo.nativeAdLoaded = true;

        AdView mAdView = new AdView(getActivity());
        mAdView.setAdUnitId(getString(R.string.banner_ad));
        mAdView.setAdSize(AdSize.BANNER);
        // Uses the cached view, so it must run after onCreateView has assigned it, as both callers
        // ensure.
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.nativeAdSystem);

        if (layout == null) {
            return;
        }

        layout.setVisibility(View.VISIBLE);
        layout.addView(mAdView);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdView.loadAd(adRequestBuilder.build());
    }


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {

        // Later calls return the cached tree, and the ad logic runs only on the first inflate.
        if (view == null) {
            view = inflater.inflate(R.layout.system_info, container, false);
            // The ad goes only on tab 0 and only if no ad has been loaded yet.
            if (DroidInfo.adTab == 0 && !DroidInfo.nativeAdLoaded) {
                if (DroidInfo.isIABChecked && !DroidInfo.mIsPremium) {
                    loadAd();
                } else if (!DroidInfo.isIABChecked) {
                    checkForPremium();
                }
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        /*
         * Stop our threads
         */
        if (getActivity().isFinishing()) {
            notPaused = false;
            fromPause = true;
        }
        // Clearing both fields ends each loop through its identity check, whether or not the
        // activity is finishing.
        coreThread = cpuUtilizationThread = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are found through the activity, so the fragment's layout must already be attached.
        tvArchitecture = (TextView) getActivity().findViewById(R.id.tvArchitecture);
        tvBoard = (TextView) getActivity().findViewById(R.id.tvBoard);
        tvChipset = (TextView) getActivity().findViewById(R.id.tvChipset);

        tvCores = (TextView) getActivity().findViewById(R.id.tvCores);
        tvClockSpeed = (TextView) getActivity().findViewById(R.id.tvClockSpeed);
        tvInstructionSets = (TextView) getActivity().findViewById(R.id.tvInstructionSets);
        tvCPUFeatures = (TextView) getActivity().findViewById(R.id.tvCPUFeatures);
        tvCPUGovernor = (TextView) getActivity().findViewById(R.id.tvCPUGovernor);

        tvKernelVersion = (TextView) getActivity().findViewById(R.id.tvKernelVersion);
        tvKernelArchitecture = (TextView) getActivity().findViewById(R.id.tvKernelArchitecture);

        linCurrentRunning = (LinearLayout) getActivity().findViewById(R.id.linCurrentCurring);
        tvCurrentLoad = (TextView) getActivity().findViewById(R.id.tvCurrentLoad);
        tvTotalProcesses = (TextView) getActivity().findViewById(R.id.tvTotalProcesses);

        tvRenderer = (TextView) getActivity().findViewById(R.id.tvRenderer);
        tvGPUVendor = (TextView) getActivity().findViewById(R.id.tvGPUVendor);
        tvOpenGL = (TextView) getActivity().findViewById(R.id.tvOpenGL);

        //Count CPU cores
        try {
            // Stored as text so setContent can show it and the restart path below can parse it
            // back.
            procCount = Runtime.getRuntime().availableProcessors();
            DroidInfo.systemData.put("cpuCores", procCount + "");
        } catch (Exception ex) {
            DroidInfo.systemData.put("cpuCores", DroidInfo.NOT_AVAILABLE);
        }

        // Runs after cpuCores is stored so the cores field shows this count.
        setContent();

        // The static done flag means the first resume always starts the threads. Later resumes
        // restart them after a finishing pause or when this instance has no thread, as every
        // pause leaves it, so the per-core arrays always match the new count.
        if (done) {

            if (fromPause || coreThread == null) {

                fromPause = false;

                //Read back the stored CPU core count
                if (!DroidInfo.systemData.get("cpuCores").equalsIgnoreCase(DroidInfo.NOT_AVAILABLE)) {
                    // A stored NOT_AVAILABLE falls back to a single core.
                    procCount = Integer.parseInt(DroidInfo.systemData.get("cpuCores"));
                } else {
                    procCount = 1;
                }

                // Start lengthy operation in a background thread
                notPaused = true;
                setRunningInfo();
            }
        } else {
            // First resume in the process: start the threads and set done so later resumes take
            // the restart path.
            notPaused = true;
            setRunningInfo();
            done = true;
        }
    }
}
