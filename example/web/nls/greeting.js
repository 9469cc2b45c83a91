({
	message: "Hello from the example page"
})
