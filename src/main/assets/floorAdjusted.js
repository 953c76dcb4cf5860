// Floor algorithm for the floor-adjusted and dynamic ad modes. adUnitsEcpmMap maps ad unit ids to
// their eCPMs; history is this session's ad history rows of the ad type, oldest first (columns of
// ad_history; a sentinel row has a responseTimestamp and no responseFilled).

// The next unit of a floor-adjusted chain: the highest-eCPM unit that has not failed since the chain
// began (after the last fill or sentinel); null when every unit has failed.
function nextAdUnit(adUnitsEcpmMap, history) {
  var failed = {};
  history.forEach(function (row) {
    if (row.responseFilled === false) failed[row.requestAdUnitKey] = true;
    else if (row.responseTimestamp != null) failed = {};
  });
  var best = null;
  for (var unit in adUnitsEcpmMap) {
    if (!failed[unit] && (best === null || adUnitsEcpmMap[unit] > adUnitsEcpmMap[best])) best = unit;
  }
  return best === null ? null : {adUnit: best, calculatedCPM: adUnitsEcpmMap[best], adUnitCPM: adUnitsEcpmMap[best]};
}

// The floor of a dynamic-mode unit: the eCPM of its last response if that filled (its eCPM in the map
// before any response); none after a failure.
function floorForAdUnit(adUnitKey, adUnitsEcpmMap, history) {
  var floor = adUnitKey in adUnitsEcpmMap ? adUnitsEcpmMap[adUnitKey] : null;
  history.forEach(function (row) {
    if (row.requestAdUnitKey === adUnitKey && row.responseFilled != null) {
      floor = row.responseFilled ? row.responseEcpm : null;
    }
  });
  return floor;
}
