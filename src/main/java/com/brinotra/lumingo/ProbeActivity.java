/*
 * Runs a diagnostic probe on a background thread and turns the results into one text report. It
 * copies the model and SGF from the APK assets into the files directory, then hands their paths to
 * native analyze entry points of the CPU and OpenCL engines. Each report those engines return is
 * parsed twice: once for a visits-per-second rate, and once for move rows that feed agreement
 * verdicts. Three static fields tie the UI to the probe thread. The running flag allows one probe
 * at a time, lastReport holds the finished text, and shown is the instance that gets rendered.
 * Tune files must be seeded and the OpenCL home directory set before the OpenCL calls.
 */
package com.brinotra.lumingo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.lumingo.engine.GpuTuneFiles;
import com.brinotra.lumingo.engine.KataEngineEigen;
import com.brinotra.lumingo.engine.KataEngineOpenCL;
import com.brinotra.lumingo.engine.KataEngineQnn;
import com.brinotra.lumingo.engine.OpenClProbe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the engine probe legs (CPU, OpenCL and their comparison) and builds a
 * single text report, shown on screen and written to app-specific storage,
 * device identity first.
 */
public final class ProbeActivity extends Activity {
	private static final String TAG = "LuminGoProbe";
	private static final String MODEL_ASSET = "model.binpkg";
	private static final String SGF_ASSET = "engine.sgf";
	/**
	 * The asset is copied under this name in the files directory, and that staged path is what the
	 * engines receive.
	 */
	private static final String MODEL_FILE = "model.bin.gz";
	/**
	 * Visit cap for the main legs, the thread sweeps and the tf3 legs, which keeps their rates
	 * comparable.
	 */
	private static final int MAX_VISITS = 64;
	/** Visits per parity leg, deeper than MAX_VISITS. */
	private static final int PARITY_VISITS = 256;
	/**
	 * Every path is reported, and probeTf3 uses the first one that is readable.
	 */
	private static final String TF3_PATHS[] = {
			"/data/local/tmp/lumingo-tf3.bin.gz",
			"/storage/emulated/0/Android/data/com.brinotra.lumingo/files/lumingo-tf3.bin.gz",
			};
	/**
	 * appendQnnNpuLeg uses the first readable entry and stops looking there.
	 */
	private static final String TF3_NPU_MANIFESTS[] = {
			"/data/local/tmp/lumingo-tf3-npu.mobile-katago.json",
			"/storage/emulated/0/Android/data/com.brinotra.lumingo/files/lumingo-tf3-npu.mobile-katago.json",
			};
	private static final String TUNE_DIR = GpuTuneFiles.DIR;
	/** Thread count pairs passed to the engine in the throughput sweeps. */
	private static final int[][] THREAD_SWEEP = {{4, 4}, {8, 8}};
	/**
	 * One leg's analyze entry point. The engine backends share this signature,
	 * so one routine can run any of them.
	 */
	private interface LegCall {
		/**
		 * The returned text is read in two ways: visitsPerSecond looks for a line starting with
		 * "analyze", and parseLegRows reads the table under the move header. The main legs pass 0
		 * for both thread counts, while the sweeps and parity legs pass explicit counts.
		 */
		String analyze(String modelPath, String sgfPath, int moves, int maxVisits, int searchThreads, int nnThreads);
	}

	/** One move row of a leg's report. */
	private static final class LegRow {
		/**
		 * Rows keep the report's order, so index 0 is the top move that agreementScore and the
		 * top-1 checks compare.
		 */
		final String move;
		final int visits;
		final double winLoss;

		LegRow(String move, int visits, double winLoss) {
			this.move = move;
			this.visits = visits;
			this.winLoss = winLoss;
		}
	}

	/**
	 * Empty means no probe has finished in this process; onCreate and copyReport branch on that.
	 * It is volatile because the probe thread writes it and the UI thread reads it.
	 */
	private static volatile String lastReport = "";

	/** Static, as the report is, so an instance recreated while a probe runs starts no second one. */
	private static final AtomicBoolean running = new AtomicBoolean(false);
	/** The instance on screen, which the probe thread shows its report on when it finishes. */
	private static volatile ProbeActivity shown;
	private TextView reportView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_probe);
		// The probe can run for minutes, so the screen stays on while this page is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		reportView = findViewById(R.id.probe_report);
		findViewById(R.id.probe_run).setOnClickListener(v -> startProbe());
		findViewById(R.id.probe_copy).setOnClickListener(v -> copyReport());
		// Set before render and startProbe so a probe thread that finishes later shows its report
		// on this instance.
		shown = this;
		render(lastReport);
		// Only a process with no report yet starts a probe on its own, so a recreated instance
		// shows the last report instead of rerunning.
		if (lastReport.isEmpty()) {
			startProbe();
		}
	}

	@Override
	protected void onDestroy() {
		// A newer instance's onCreate may already have replaced shown, so it is only cleared when
		// it still points here.
		if (shown == this) {
			shown = null;
		}
		super.onDestroy();
	}

	private void copyReport() {
		if (lastReport.isEmpty()) {
			Toast.makeText(this, "报告还没生成", Toast.LENGTH_SHORT).show();
			return;
		}
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("LuminGo probe", lastReport));
		// split drops trailing empty strings, so a final newline does not add to the count.
		Toast.makeText(this, "已复制 " + lastReport.split("\n").length + " 行", Toast.LENGTH_SHORT).show();
	}

	private void startProbe() {
		// The placeholder is drawn before the running check, so a tap during a run still shows the
		// progress text.
		render("探针运行中…\n首次运行会在这块 GPU 上自动调优内核，可能需要几分钟。\n请保持本页面打开，不要退出应用。\n跑完后点「复制报告」发送。");
		// Only the caller that flips false to true starts the thread; later callers just keep the
		// placeholder on screen.
		if (!running.compareAndSet(false, true)) {
			return;
		}
		new Thread(() -> {
			String report = probe();
			// Cleared as soon as probe returns, so a later tap can start a fresh run.
			running.set(false);
			lastReport = report;
			writeReport(report);
			// shown is read once into a local so that onDestroy nulling it cannot race between the
			// check and the use.
			ProbeActivity target = shown;
			if (target != null) {
				// The TextView may only be touched on the UI thread.
				target.runOnUiThread(() -> target.render(report));
			}
		}, "lumingo-probe").start();
	}

	private void render(String report) {
		reportView.setText(report);
		// Each non-empty line is logged as its own entry, so the report can be read from logcat
		// line by line.
		for (String line : report.split("\n")) {
			if (!line.isEmpty()) {
				Log.i(TAG, line);
			}
		}
	}

	private String probe() {
		StringBuilder out = new StringBuilder();
		out.append("device ")
				.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(" api ").append(Build.VERSION.SDK_INT)
				.append(" abi ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?")
				.append(" app ").append(installedVersionName())
				.append('\n');

		// These defaults keep the later legs callable when staging fails; in that case they
		// receive empty paths and report their own failures.
		String model = "";
		String sgf = "";
		int stones = 0;
		String cpuOne = "";
		try {
			// Staging must come before the legs because the engines take file paths, not assets.
			model = stage(MODEL_ASSET, MODEL_FILE);
			sgf = stage(SGF_ASSET, SGF_ASSET);
			stones = countStones(sgf);
			out.append("assets model ").append(model)
					.append(", sgf ").append(sgf)
					.append(", moves ").append(stones)
					.append('\n');
			// The text is kept as well as appended, because it supplies the CPU rate and the first
			// side of every parity comparison.
			out.append(cpuOne = KataEngineEigen.nativeAnalyze(model, sgf, stones, MAX_VISITS, 0, 0));
		} catch (Throwable failure) {
			out.append("cpu leg FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage())
					.append('\n');
		}

		// Same CPU leg at fixed thread counts.
		if (!cpuOne.isEmpty()) {
			out.append("cpu thread sweep, cores ")
					.append(Runtime.getRuntime().availableProcessors())
					.append('\n');
			appendThreadSweep(out, KataEngineEigen::nativeAnalyze, model, sgf, stones);
		}

		describeOpenClAccess(out);
		out.append("opencl probe\n");
		try {
			// Seeding and the home directory share one try with nativeProbe, so a failure there
			// skips the probe call; the engine leg below still runs.
			GpuTuneFiles.seed(this);
			KataEngineOpenCL.nativeSetHomeDataDir(getFilesDir().getAbsolutePath());
			out.append(OpenClProbe.nativeProbe());
		} catch (Throwable failure) {
			out.append("opencl probe FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage())
					.append('\n');
		}

		out.append("opencl engine leg\n");
		String openCl = "";
		try {
			// Uses the same visits and default threads as the CPU leg, so the two rates can be
			// divided.
			openCl = KataEngineOpenCL.nativeAnalyze(model, sgf, stones, MAX_VISITS, 0, 0);
			out.append(openCl);
		} catch (Throwable failure) {
			out.append("opencl engine leg FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage())
					.append('\n');
		}

		// The GPU sweep only runs when the engine leg returned text.
		if (!openCl.isEmpty()) {
			out.append("gpu thread sweep\n");
			appendThreadSweep(out, KataEngineOpenCL::nativeAnalyze, model, sgf, stones);
		}

		out.append("cpu control leg ");
		String cpuTwin = "";
		try {
			// A second identical CPU run gives the rerun spread that the GPU result is judged
			// against in appendParity.
			cpuTwin = KataEngineEigen.nativeAnalyze(model, sgf, stones, MAX_VISITS, 0, 0);
			out.append("ran, ").append(rateText(visitsPerSecond(cpuTwin))).append(", its rows print under \"legs compare\"\n");
		} catch (Throwable failure) {
			out.append("FAILED: ").append(failure.getClass().getName()).append('\n');
		}

		try {
			out.append("cpu leg identity ").append(KataEngineEigen.nativeBackendIdentity()).append("\n");
			out.append("opencl leg identity ").append(KataEngineOpenCL.nativeBackendIdentity()).append("\n");
		} catch (Throwable failure) {
			out.append("identity FAILED: ").append(failure.getClass().getName()).append('\n');
		}

		// A rate of 0 means the leg failed or had no parsable analyze line, and rateText prints it
		// as n/a.
		double cpuRate = visitsPerSecond(cpuOne);
		double openClRate = visitsPerSecond(openCl);
		out.append("compare cpu ").append(rateText(cpuRate))
				.append(", gpu ").append(rateText(openClRate));
		// Both rates must be positive, which avoids dividing by zero. For example, cpu 40.0 and
		// gpu 100.0 give "gpu x2.5".
		if (cpuRate > 0 && openClRate > 0) {
			out.append(String.format(Locale.US, ", gpu x%.1f", openClRate / cpuRate));
		}
		out.append('\n');

		out.append("legs compare\n");
		appendParity(out, cpuOne, cpuTwin, openCl);

		// Deeper searches at the shipped thread count, compared the same way.
		int width = shippedThreads();
		out.append("parity legs, ").append(PARITY_VISITS)
				.append(" visits at ").append(width).append('/').append(width).append('\n');
		// A failed parity leg returns "", and its empty row list makes appendParity print no rows
		// and a verdict of n/a.
		String parityCpuOne = parityLeg(out, "cpu", KataEngineEigen::nativeAnalyze, model, sgf, stones, width);
		String parityCpuTwo = parityLeg(out, "cpu rerun", KataEngineEigen::nativeAnalyze, model, sgf, stones, width);
		String parityGpu = parityLeg(out, "gpu", KataEngineOpenCL::nativeAnalyze, model, sgf, stones, width);
		appendParity(out, parityCpuOne, parityCpuTwo, parityGpu);

		out.append("tune files\n");
		// Tune files are listed last so the listing reflects any tuning the OpenCL legs just did.
		listTuneFiles(out);
		return out.toString();
	}

	/** Runs the first readable TF3 weights through the OpenCL, Eigen and QNN legs. */
	private String probeTf3() {
		StringBuilder out = new StringBuilder();
		out.append("device ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(" api ").append(Build.VERSION.SDK_INT)
				.append(" app ").append(installedVersionName())
				.append('\n');

		// The loop goes on past the first hit so that every candidate path appears in the report.
		String weights = "";
		for (String path : TF3_PATHS) {
			File file = new File(path);
			boolean readable = file.canRead();
			out.append("tf3 weights ").append(path).append(": ")
					.append(readable ? file.length() + " bytes, readable" : "not readable")
					.append('\n');
			if (weights.isEmpty() && readable) {
				weights = path;
			}
		}
		if (weights.isEmpty()) {
			out.append("no readable tf3 weights, legs skipped\n");
			return out.toString();
		}

		String sgf;
		int stones;
		try {
			sgf = stage(SGF_ASSET, SGF_ASSET);
			stones = countStones(sgf);
			// Seeding shares the setup try, so any setup failure ends the report early without
			// running a leg.
			GpuTuneFiles.seed(this);
			KataEngineOpenCL.nativeSetHomeDataDir(getFilesDir().getAbsolutePath());
			out.append("sgf ").append(sgf).append(", moves ").append(stones).append('\n');
		} catch (Throwable failure) {
			out.append("setup FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage())
					.append('\n');
			return out.toString();
		}

		// OpenCL runs twice, cold then warm.
		appendTf3Leg(out, "opencl", KataEngineOpenCL::nativeAnalyze, weights, sgf, stones);
		appendTf3Leg(out, "opencl warm", KataEngineOpenCL::nativeAnalyze, weights, sgf, stones);
		appendTf3Leg(out, "eigen", KataEngineEigen::nativeAnalyze, weights, sgf, stones);
		// The QNN leg looks up its own manifest instead of using the weights path chosen above.
		appendQnnNpuLeg(out, sgf, stones);

		out.append("tune files\n");
		listTuneFiles(out);
		return out.toString();
	}

	/**
	 * Stages only the SGF and runs the QNN leg alone; its device line omits the ABI.
	 */
	private String probeTf3Npu() {
		StringBuilder out = new StringBuilder();
		out.append("device ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(" api ").append(Build.VERSION.SDK_INT)
				.append(" app ").append(installedVersionName())
				.append('\n');
		String sgf;
		int stones;
		try {
			sgf = stage(SGF_ASSET, SGF_ASSET);
			stones = countStones(sgf);
		} catch (Throwable failure) {
			out.append("setup FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage())
					.append('\n');
			return out.toString();
		}
		appendQnnNpuLeg(out, sgf, stones);
		return out.toString();
	}

	private void appendQnnNpuLeg(StringBuilder out, String sgf, int stones) {
		String manifest = "";
		for (String path : TF3_NPU_MANIFESTS) {
			if (new File(path).canRead()) {
				manifest = path;
				break;
			}
		}
		if (manifest.isEmpty()) {
			out.append("tf3 qnn npu leg skipped: manifest not readable\n");
			return;
		}
		try {
			// Points the QNN backend at the APK's native library directory.
			Os.setenv("LUMINGO_QNN_LIBDIR", getApplicationInfo().nativeLibraryDir, true);
			// The setenv call sits inside the try, so an error from it is reported as a leg
			// failure.
			appendTf3Leg(out, "qnn npu", KataEngineQnn::nativeAnalyze, manifest, sgf, stones);
		} catch (Throwable failure) {
			out.append("tf3 qnn npu leg FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage())
					.append('\n');
		}
	}

	private void appendTf3Leg(StringBuilder out, String label, LegCall leg,
			String model, String sgf, int stones) {
		out.append("tf3 ").append(label).append(" leg ");
		// Wall time covers the whole native call, which lets a cold and a warm run of the same leg
		// be compared.
		long startedAt = System.currentTimeMillis();
		try {
			String report = leg.analyze(model, sgf, stones, MAX_VISITS, 0, 0);
			// For example, 12345 ms becomes "wall 12.3 s".
			double seconds = (System.currentTimeMillis() - startedAt) / 1000.0;
			out.append(String.format(Locale.US, "wall %.1f s, ", seconds))
					.append(rateText(visitsPerSecond(report))).append('\n');
			out.append(report);
		} catch (Throwable failure) {
			out.append("FAILED: ").append(failure.getClass().getName())
					.append(": ").append(failure.getMessage()).append('\n');
		}
	}

	/** Reports the OpenCL features, driver files and vendor public library entries visible to the app. */
	private void describeOpenClAccess(StringBuilder out) {
		out.append("opencl features ").append(openClFeatures()).append('\n');
		// Each fixed driver path is reported as absent, or with its size and whether the app can
		// read it.
		for (String driver : new String[] {"/vendor/lib64/libOpenCL.so", "/system/lib64/libOpenCL.so"}) {
			File file = new File(driver);
			out.append("opencl driver ").append(driver);
			if (!file.exists()) {
				out.append(" absent");
			} else {
				out.append(' ').append(file.length()).append(" bytes")
						.append(file.canRead() ? ", readable" : ", not readable");
			}
			out.append('\n');
		}
		out.append("opencl public libraries ").append(vendorPublicLibraries()).append('\n');
	}

	/** Lists the OpenCL entries of the vendor public library list. */
	private String vendorPublicLibraries() {
		// Absent, unreadable and unreadable-on-read are each reported as different outcomes.
		File list = new File("/vendor/etc/public.libraries.txt");
		if (!list.exists()) {
			return "list absent";
		}
		if (!list.canRead()) {
			return "present, not readable";
		}
		StringBuilder opencl = new StringBuilder();
		try {
			for (String line : Files.readAllLines(list.toPath())) {
				if (line.toLowerCase(Locale.US).contains("opencl")) {
					// Matching lines are trimmed and joined with " | ".
					opencl.append(opencl.length() == 0 ? "" : " | ").append(line.trim());
				}
			}
		} catch (IOException failure) {
			return "read failed: " + failure.getClass().getSimpleName();
		}
		return opencl.length() == 0 ? "readable, no opencl entry" : opencl.toString();
	}

	private String openClFeatures() {
		StringBuilder found = new StringBuilder();
		for (FeatureInfo feature : getPackageManager().getSystemAvailableFeatures()) {
			// Feature entries with a null name are skipped, as are null entries.
			String name = feature == null ? null : feature.name;
			if (name != null && name.toLowerCase(Locale.US).contains("opencl")) {
				found.append(found.length() == 0 ? "" : " ").append(name);
			}
		}
		return found.length() == 0 ? "none" : found.toString();
	}

	/**
	 * Takes the first "analyze" line that has a number before "visits/s". It walks back from that
	 * marker over spaces and '=' characters, then over the characters isNumeric accepts. For
	 * example, "analyze 64 visits in 1.6 s, 40.2 visits/s" yields 40.2. A line without the marker
	 * gives end -1 and is skipped. Text such as "1.2.3" fails to parse and returns 0.
	 */
	private static double visitsPerSecond(String report) {
		for (String line : report.split("\n")) {
			if (!line.startsWith("analyze")) {
				continue;
			}
			int end = line.indexOf("visits/s");
			// The end > 0 guard keeps charAt from reading before the start of the line.
			while (end > 0 && (line.charAt(end - 1) == ' ' || line.charAt(end - 1) == '=')) {
				end--;
			}
			int start = end;
			while (start > 0 && isNumeric(line.charAt(start - 1))) {
				start--;
			}
			// start < end means at least one numeric character was found; otherwise the scan moves
			// on to the next line.
			if (start < end) {
				try {
					return Double.parseDouble(line.substring(start, end));
				} catch (NumberFormatException malformed) {
					return 0;
				}
			}
		}
		return 0;
	}

	private static String rateText(double rate) {
		// Zero and negative rates both print as n/a, since visitsPerSecond uses 0 to mean no rate.
		return rate > 0 ? String.format(Locale.US, "%.1f visits/s", rate) : "n/a";
	}

	private String installedVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Throwable failure) {
			// Any failure in the lookup reports "?" so that the device line is still written.
			return "?";
		}
	}

	private void appendThreadSweep(StringBuilder out, LegCall leg, String model, String sgf, int stones) {
		// Each pair is caught on its own, so one failing thread count does not stop the next.
		for (int[] threads : THREAD_SWEEP) {
			String tag = "sweep " + threads[0] + "/" + threads[1] + " ";
			try {
				String report = leg.analyze(model, sgf, stones, MAX_VISITS, threads[0], threads[1]);
				out.append(tag).append(rateText(visitsPerSecond(report))).append('\n');
			} catch (Throwable failure) {
				out.append(tag).append("FAILED: ").append(failure.getClass().getName()).append('\n');
			}
		}
	}

	/** Returns the leg's report, or an empty string when the leg failed. */
	private String parityLeg(StringBuilder out, String label, LegCall leg, String model, String sgf, int stones, int threads) {
		try {
			return leg.analyze(model, sgf, stones, PARITY_VISITS, threads, threads);
		} catch (Throwable failure) {
			// The indent lines this failure up with the parity lines appendParity writes after it.
			out.append("    ").append(label).append(" FAILED: ").append(failure.getClass().getName()).append('\n');
			return "";
		}
	}

	/** Available cores clamped to the range 2..8. */
	private static int shippedThreads() {
		// For example, 12 cores give 8, 1 core gives 2, and 6 cores give 6.
		return Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors()));
	}

	/**
	 * Reads the move rows that follow the report's {@code move | visits | winLoss}
	 * header; the first row that does not parse ends them.
	 */
	private static List<LegRow> parseLegRows(String report) {
		List<LegRow> rows = new ArrayList<>();
		boolean inRows = false;
		for (String raw : report.split("\n")) {
			String line = raw.trim();
			if (!inRows) {
				// The continue keeps the header line itself from being parsed as a row.
				inRows = line.startsWith("move | visits | winLoss");
				continue;
			}
			// The pipe is escaped because split takes a regular expression.
			String[] fields = line.split("\\|");
			if (fields.length < 3) {
				return rows;
			}
			try {
				rows.add(new LegRow(fields[0].trim(), Integer.parseInt(fields[1].trim()), Double.parseDouble(fields[2].trim())));
			} catch (NumberFormatException malformed) {
				return rows;
			}
		}
		return rows;
	}

	/**
	 * Writes two agreement lines and then one verdict. The GPU counts as within spread when its
	 * score is at least the rerun's. For example, a rerun with the same top move and 3 of 3 shared
	 * scores 5. A GPU with the same top move and 2 shared scores 4, so the verdict is "differs
	 * more".
	 */
	private static void appendParity(StringBuilder out, String cpuA, String cpuB, String openCl) {
		List<LegRow> a = parseLegRows(cpuA);
		List<LegRow> b = parseLegRows(cpuB);
		List<LegRow> gpu = parseLegRows(openCl);
		appendLegAgreement(out, "cpu vs cpu rerun", a, b);
		appendLegAgreement(out, "cpu vs gpu", a, gpu);
		int rerunScore = agreementScore(a, b);
		int gpuScore = agreementScore(a, gpu);
		// agreementScore returns -1 for an empty side, which stops any score comparison.
		if (rerunScore < 0 || gpuScore < 0) {
			out.append("    verdict n/a: a leg produced no move rows\n");
			return;
		}
		out.append("    verdict ")
				.append(gpuScore >= rerunScore
						? "gpu within a cpu rerun's own spread"
						: "gpu differs more than a cpu rerun does")
				.append(String.format(Locale.US, " (rerun %d, gap %.4f | gpu %d, gap %.4f)\n",
						rerunScore, winLossGap(a, b), gpuScore, winLossGap(a, gpu)));
	}

	private static void appendLegAgreement(StringBuilder out, String label, List<LegRow> a, List<LegRow> b) {
		out.append("    ").append(label).append(": ").append(describeTop3(a))
				.append(" vs ").append(describeTop3(b));
		if (a.isEmpty() || b.isEmpty()) {
			out.append(", no rows to compare\n");
			return;
		}
		// Depth is capped by the shorter list. Two rows against five compare 2 moves, and the
		// output reads "shared k of 2".
		int depth = Math.min(3, Math.min(a.size(), b.size()));
		out.append(String.format(Locale.US, ", top1 %s, shared %d of %d, max winLoss gap %.4f\n",
				a.get(0).move.equals(b.get(0).move) ? "same" : "different",
				sharedMoves(a, b, depth), depth, winLossGap(a, b)));
	}

	/** Largest winLoss difference across the top-three moves both legs share. */
	private static double winLossGap(List<LegRow> a, List<LegRow> b) {
		double worst = 0;
		int depth = Math.min(3, Math.min(a.size(), b.size()));
		for (int i = 0; i < depth; i++) {
			for (int j = 0; j < depth; j++) {
				if (a.get(i).move.equals(b.get(j).move)) {
					worst = Math.max(worst, Math.abs(a.get(i).winLoss - b.get(j).winLoss));
					break;
				}
			}
		}
		return worst;
	}

	/**
	 * The break counts each of a's moves at most once, even if b repeats it.
	 */
	private static int sharedMoves(List<LegRow> a, List<LegRow> b, int depth) {
		int shared = 0;
		for (int i = 0; i < depth; i++) {
			for (int j = 0; j < depth; j++) {
				if (a.get(i).move.equals(b.get(j).move)) {
					shared++;
					break;
				}
			}
		}
		return shared;
	}

	/** Top-1 agreement weighted above the rest of the top three; -1 when either leg is empty. */
	private static int agreementScore(List<LegRow> a, List<LegRow> b) {
		if (a.isEmpty() || b.isEmpty()) {
			return -1;
		}
		int depth = Math.min(3, Math.min(a.size(), b.size()));
		// A matching top move adds 2 on top of the 1 sharedMoves gives it, so scores run from 0 to
		// 5.
		int score = a.get(0).move.equals(b.get(0).move) ? 2 : 0;
		return score + sharedMoves(a, b, depth);
	}

	/**
	 * For example, rows Q16/40 and D4/12 give "Q16:40 D4:12".
	 */
	private static String describeTop3(List<LegRow> rows) {
		if (rows.isEmpty()) {
			return "<no rows>";
		}
		StringBuilder summary = new StringBuilder();
		for (int i = 0; i < Math.min(3, rows.size()); i++) {
			summary.append(i == 0 ? "" : " ").append(rows.get(i).move).append(':').append(rows.get(i).visits);
		}
		return summary.toString();
	}

	private void listTuneFiles(StringBuilder out) {
		File tuneDir = new File(getFilesDir(), TUNE_DIR);
		// listFiles returns null when the directory is missing or cannot be listed, and that is
		// reported the same as an empty directory.
		File[] files = tuneDir.listFiles();
		if (files == null || files.length == 0) {
			out.append("none under ").append(tuneDir.getAbsolutePath()).append('\n');
			return;
		}
		for (File file : files) {
			out.append(file.getName()).append(' ').append(file.length()).append(" bytes\n");
			// Small tune files are printed in full.
			if (file.length() > 0 && file.length() <= 16384) {
				// Markers frame each file's full text so it can be cut back out of a copied
				// report.
				out.append("<<begin ").append(file.getName()).append('\n');
				try {
					out.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				} catch (IOException failure) {
					out.append("(unreadable: ").append(failure).append(")\n");
				}
				// The end marker is kept on its own line even when the file lacks a trailing
				// newline.
				if (out.charAt(out.length() - 1) != '\n') {
					out.append('\n');
				}
				out.append(">>end ").append(file.getName()).append('\n');
			}
		}
	}


	/**
	 * Copies the asset only when the staged file's length differs from the asset's. A missing file
	 * has length 0, so the first run always copies, and an equal length is taken as already
	 * staged. Returns the absolute path of the staged file.
	 */
	private String stage(String asset, String name)
			throws IOException {
		File out = new File(getFilesDir(), name);
		// openFd works only for assets stored uncompressed in the APK; otherwise it throws and
		// staging fails.
		long size = assetSize(asset);
		if (out.length() != size) {
			try (InputStream in = getAssets().open(asset);
					OutputStream fileOut = new FileOutputStream(out)) {
				byte[] buffer = new byte[64 * 1024];
				int read;
				// read returns -1 at end of stream, which ends the loop.
				while ((read = in.read(buffer)) > 0) {
					fileOut.write(buffer, 0, read);
				}
			}
		}
		return out.getAbsolutePath();
	}

	private long assetSize(String asset)
			throws IOException {
		try (AssetFileDescriptor fd = getAssets().openFd(asset)) {
			return fd.getLength();
		}
	}

	/**
	 * Counts each ";B[" and ";W[" in the file, and the result is passed as the moves argument. For
	 * example, "(;SZ[19];B[pd];W[dd])" gives 2. A B or W property that does not directly follow
	 * ';' is not counted.
	 */
	private int countStones(String sgfFile)
			throws IOException {
		String sgf = new String(Files.readAllBytes(new File(sgfFile).toPath()), StandardCharsets.UTF_8);
		int stones = 0;
		int index = -1;
		// Starting from index + 1 resumes the search after each match, so no match is counted
		// twice.
		while ((index = sgf.indexOf(";B[", index + 1)) >= 0) {
			stones++;
		}
		index = -1;
		while ((index = sgf.indexOf(";W[", index + 1)) >= 0) {
			stones++;
		}
		return stones;
	}


	private void writeReport(String report) {
		// A fixed name means each finished probe overwrites the previous report file.
		File out = new File(getFilesDir(), "probe-report.txt");
		try (OutputStream fileOut = new FileOutputStream(out)) {
			fileOut.write(report.getBytes(StandardCharsets.UTF_8));
		} catch (IOException failure) {
			// A write failure is only logged; the report is still shown and kept in lastReport.
			Log.w(TAG, "report not written to " + out + ": " + failure);
		}
	}

	private static boolean isNumeric(char ch) {
		// Dot and signs are accepted so that values like "-1.5" are collected whole; exponent
		// letters are not.
		return (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '+';
	}
}
