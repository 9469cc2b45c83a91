({
	message: "Hallo von der Beispielseite"
})
