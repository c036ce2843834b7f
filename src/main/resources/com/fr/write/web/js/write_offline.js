// The offline data-entry page: the sheets come with the page (FR.offlineConfig.lgps), the entries
// are kept in the browser, and undo, redo and clear act on them.
(function () {
	var config = FR.offlineConfig, lgps = config.lgps || [];
	var box = document.getElementById("content-container"), bar = document.getElementById("toolbar");
	var key = "fr-offline:" + config.reportlet + ":" + config.exportTime;
	function show(i) {
		box.innerHTML = lgps[i] ? lgps[i].html : "";
		var saved = JSON.parse(window.localStorage && localStorage.getItem(key + ":" + i) || "{}");
		var tds = box.getElementsByTagName("td");
		for (var n in saved) {
			if (tds[n]) {
				FR.Write.set(tds[n], saved[n], false);
			}
		}
		FR.Write.onchange = function (td) {
			saved[Array.prototype.indexOf.call(tds, td)] = td.textContent;
			if (window.localStorage) {
				localStorage.setItem(key + ":" + i, JSON.stringify(saved));
			}
			if (FR.offlineCalculate) {
				FR.offlineCalculate(lgps[i], tds);
			}
		};
	}
	var actions = {undo: FR.Write.undo, redo: FR.Write.redo, clear: FR.Write.clear};
	for (var name in actions) {
		var button = bar.appendChild(document.createElement("button"));
		button.className = "x-icon x-icon-" + name;
		button.title = name;
		button.onclick = actions[name];
	}
	if (lgps.length > 1) {
		var tabs = box.parentNode.insertBefore(document.createElement("div"), box);
		tabs.className = "sheet-tabs";
		for (var i = 0; i < lgps.length; i++) {
			var tab = tabs.appendChild(document.createElement("span"));
			tab.textContent = i + 1;
			tab.onclick = (function (k) { return function () { show(k); }; })(i);
		}
	}
	show(0);
})();
