// The formula functions the offline page can compute; arrays (ranges) are flattened.
(function () {
	var FR = window.FR || (window.FR = {});
	function nums(args) {
		var out = [];
		for (var i = 0; i < args.length; i++) {
			var a = args[i];
			if (a instanceof Array) {
				out = out.concat(nums(a));
			} else if (a !== "" && a !== null && !isNaN(a)) {
				out.push(Number(a));
			}
		}
		return out;
	}
	FR.offlineFunctions = {
		SUM: function () { return nums(arguments).reduce(function (s, x) { return s + x; }, 0); },
		COUNT: function () { return nums(arguments).length; },
		AVERAGE: function () { var n = nums(arguments); return n.length ? FR.offlineFunctions.SUM(n) / n.length : 0; },
		MAX: function () { return Math.max.apply(null, nums(arguments)); },
		MIN: function () { return Math.min.apply(null, nums(arguments)); },
		ABS: Math.abs,
		ROUND: function (x, d) { var p = Math.pow(10, d || 0); return Math.round(x * p) / p; },
		IF: function (c, a, b) { return c ? a : b; }
	};
})();
