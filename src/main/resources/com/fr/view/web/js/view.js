// Data analysis view: a click on a tree node hides (or shows again) the rows, or columns, its
// index list names (entry 0: -1 rows, -2 columns); the nodes below it go with it and, shown
// again, keep their own state. A collapsed node's td has the attribute "collapsed".
(function () {
	var FR = window.FR || (window.FR = {});
	function show(table, list, visible) {
		for (var i = 1; i < list.length; i++) {
			var line = list[0] === -1 ? table.rows[list[i]] : table.querySelectorAll("col")[list[i]];
			if (line) {
				line.style.visibility = visible ? "" : "collapse";
			}
		}
	}
	function toggle(table, td, visible) {
		var conf = JSON.parse(td.getAttribute("tree"));
		var open = visible && !td.hasAttribute("collapsed");
		show(table, conf.relativeIndexList, open);
		var nodes = table.querySelectorAll("td[tree]");
		for (var i = 0; i < nodes.length; i++) {
			if (JSON.parse(nodes[i].getAttribute("tree")).parNode === conf.location) {
				toggle(table, nodes[i], open);
			}
		}
	}
	FR.TreeNode = {
		initNode: function (span) {
			var td = span.closest("td"), table = td.closest("table");
			// The sheet's size was fixed for all its rows and columns shown.
			table.style.width = table.style.height = "auto";
			table.parentNode.style.width = table.parentNode.style.height = "auto";
			if (td.hasAttribute("collapsed")) {
				td.removeAttribute("collapsed");
				span.className = span.className.replace("-expand", "-unexpand");
			} else {
				td.setAttribute("collapsed", "");
				span.className = span.className.replace("-unexpand", "-expand");
			}
			toggle(table, td, true);
		}
	};
})();
