package app.linkage;

class EmptyMarker {
}
