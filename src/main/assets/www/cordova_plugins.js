cordova.define('cordova/plugin_list', function(require, exports, module) {
  // The plugins are called by service name with cordova.exec; none adds JavaScript modules.
  module.exports = [];
  module.exports.metadata = {};
});
