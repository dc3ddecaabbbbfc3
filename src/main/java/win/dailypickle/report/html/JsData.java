package win.dailypickle.report.html;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;

/**
 * The data the page script reads, as one statement defining window.REPORT_DATA. Gson's default
 * HTML-safe escaping writes "<" as \u003c, so a "</script>" in a name cannot end the script block.
 */
final class JsData {

    private record FeatureData(String label, String name, String status, long durationMs, int scenarios) {}

    private record ErrorData(String message, int count) {}

    /** One search hit: si is -1 for a feature; fi and si are the page's view and scenario indices. */
    private record SearchEntry(int fi, int si, String name, String feature, List<String> tags, List<String> steps) {}

    private record Data(CountSummary scenarios, List<FeatureData> features, List<ErrorData> errors,
                        List<SearchEntry> search) {}

    private JsData() {}

    static String emit(CucumberRun run, List<Feature> features, List<String> featureLabels,
                       Map<String, List<int[]>> errors) {
        List<FeatureData> featureData = new ArrayList<>();
        List<SearchEntry> search = new ArrayList<>();
        for (int fi = 0; fi < features.size(); fi++) {
            Feature feature = features.get(fi);
            featureData.add(new FeatureData(featureLabels.get(fi), feature.name(),
                    feature.status().name().toLowerCase(Locale.ROOT), feature.durationMs(), feature.scenarios().size()));
            search.add(new SearchEntry(fi, -1, feature.name(), null, feature.tags(), List.of()));
            for (int si = 0; si < feature.scenarios().size(); si++) {
                Scenario scenario = feature.scenarios().get(si);
                List<String> steps = scenario.steps().stream().map(s -> s.keyword() + " " + s.name()).toList();
                search.add(new SearchEntry(fi, si, scenario.name(), feature.name(), scenario.tags(), steps));
            }
        }
        List<ErrorData> errorData = errors.entrySet().stream()
                .map(e -> new ErrorData(e.getKey(), e.getValue().size()))
                .toList();
        Data data = new Data(run.scenarioSummary(), featureData, errorData, search);
        return "window.REPORT_DATA = " + new Gson().toJson(data) + ";\n";
    }
}
