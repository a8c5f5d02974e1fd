// The page calls window.fenroza(message): the message goes to the register app as JSON, and the
// returned promise settles with the app's reply.
exportFunction(message => new window.Promise(exportFunction((resolve, reject) => {
  browser.runtime.sendNativeMessage("fenroza", JSON.parse(JSON.stringify(message)))
    .then(reply => resolve(cloneInto(reply, window)), error => reject(String(error)));
}, window)), window, { defineAs: "fenroza" });
