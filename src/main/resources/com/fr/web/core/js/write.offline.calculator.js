// Offline recalculation: a cell whose template formula reads other cells (lgp.whoDependOn) is
// computed again from the values on the page whenever an entry changes.
(function () {
	var FR = window.FR || (window.FR = {});
	function col(letters) {
		var n = 0;
		for (var i = 0; i < letters.length; i++) {
			n = n * 26 + letters.charCodeAt(i) - 64;
		}
		return n;
	}
	function name(c, r) {
		var s = "";
		for (; c > 0; c = Math.floor((c - 1) / 26)) {
			s = String.fromCharCode(65 + (c - 1) % 26) + s;
		}
		return s + r;
	}
	// The formula's value; value(cellName) reads a cell, A1:B2 gives the array of its cells.
	FR.offlineEval = function (formula, value) {
		var js = formula.replace(/^=/, "")
			.replace(/([A-Z]+)(\d+):([A-Z]+)(\d+)/g, function (m, c1, r1, c2, r2) {
				var cells = [];
				for (var c = col(c1); c <= col(c2); c++) {
					for (var r = +r1; r <= +r2; r++) {
						cells.push("v('" + name(c, r) + "')");
					}
				}
				return "[" + cells.join(",") + "]";
			})
			.replace(/\b([A-Z]+)(\d+)\b/g, "v('$1$2')")
			.replace(/\b([A-Za-z]+)\s*\(/g, function (m, f) { return "F." + f.toUpperCase() + "("; });
		return new Function("v", "F", "return " + js + ";")(value, FR.offlineFunctions);
	};
	FR.offlineCalculate = function (lgp, tds) {
		var byName = {};
		for (var i = 0; i < tds.length; i++) {
			var pos = tds[i].getAttribute("position");
			if (pos) {
				byName[pos.split("-")[0]] = tds[i];
			}
		}
		var value = function (n) {
			var t = byName[n], x = t ? t.textContent : "";
			return x !== "" && !isNaN(x) ? Number(x) : x;
		};
		for (var cr in lgp.whoDependOn || {}) {
			var base = lgp.baseCells[cr];
			if (base && base.formula && byName[cr]) {
				try {
					byName[cr].textContent = FR.offlineEval(base.formula, value);
				} catch (e) {
				}
			}
		}
	};
})();
