package app.linkage;

class Marker {}
