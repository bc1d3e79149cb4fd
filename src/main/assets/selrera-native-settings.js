// Hands the page the app's native settings; the app sets window.__selreraNativeHdrPreview before it.
(function () {
  var settings = { hdrPreview: window.__selreraNativeHdrPreview === true };
  window.__selreraNativeSettings = settings;
  window.dispatchEvent(new CustomEvent('selrera-native-settings', { detail: settings }));
})();
