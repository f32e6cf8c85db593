/*
 * Feature flags keyed by name with a legend, written to JSON with the features first.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Map;
import java.util.TreeMap;

/**
 * The feature flags of the API, by key, each with a line of legend.
 */
@JsonPropertyOrder({"features", "legend"})
public class FeaturesInfo {
  private final Map<String, Boolean> features;
  private final Map<String, String> legend;

  @JsonCreator
  public FeaturesInfo(@JsonProperty("features") Map<String, Boolean> features,
                      @JsonProperty("legend") Map<String, String> legend) {
    // The TreeMap copies sort by key, so both maps serialize in key order, and later changes to
    // the caller's maps do not show here; a null map throws NullPointerException.
    this.features = new TreeMap<>(features);
    this.legend = new TreeMap<>(legend);
  }

  @JsonProperty
  public Map<String, Boolean> getFeatures() {
    return features;
  }

  @JsonProperty
  public Map<String, String> getLegend() {
    return legend;
  }
}
