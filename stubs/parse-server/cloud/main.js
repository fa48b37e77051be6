// The game's server functions, which the app calls through ParseCloud.callFunction
// (stand-in for the game's own server code, which is not part of the app).

// create(name, job, picture?, personImage?): a new Person in a running game; answers its objectId.
Parse.Cloud.define('create', async (request) => {
  const { name, job, picture, personImage } = request.params;
  const person = new Parse.Object('Person');
  person.set({ name, job, points: 0, worth: 0, gameEnabled: 1, connections: [] });
  if (picture !== undefined) {
    person.set('picture', picture);
  }
  if (personImage !== undefined) {
    person.set('personImage', personImage);
  }
  await person.save(null, { useMasterKey: true });
  return person.id;
});

// bump(objectIDOne, objectIDTwo): connects both Persons, each gaining 100 points and 1 bump.
// An unknown id is answered with the server's "object not found" error.
Parse.Cloud.define('bump', async (request) => {
  const { objectIDOne, objectIDTwo } = request.params;
  const query = new Parse.Query('Person');
  const one = await query.get(objectIDOne, { useMasterKey: true });
  const two = await query.get(objectIDTwo, { useMasterKey: true });
  for (const [person, otherId] of [[one, objectIDTwo], [two, objectIDOne]]) {
    person.add('connections', [otherId]);
    person.increment('points', 100);
    person.increment('worth', 1);
  }
  await Parse.Object.saveAll([one, two], { useMasterKey: true });
  return true;
});
